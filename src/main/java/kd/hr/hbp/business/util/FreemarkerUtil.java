/*
 * Renders FreeMarker templates to strings, either a named template loaded from the classpath or an
 * inline template string, with both paths sharing one Configuration built per instance. When
 * resourceName is null, no classpath loader is set, so named templates cannot be found through
 * relativeClass.
 */
package kd.hr.hbp.business.util;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

public class FreemarkerUtil {
    private final Configuration tempConfig;
   
    public FreemarkerUtil(Class<?> relativeClass,String resourceName) {
        // The configuration and its object wrapper are both set to 2.3.22 so that templates parse
        // and model objects are wrapped under one set of compatibility rules.
        this.tempConfig = new Configuration(Configuration.VERSION_2_3_22);
        tempConfig.setObjectWrapper(new DefaultObjectWrapper(Configuration.VERSION_2_3_22));
        if (resourceName != null) {
            // resourceName is the base package path resolved relative to relativeClass, and
            // template names passed to process are looked up under it.
            tempConfig.setClassForTemplateLoading(relativeClass, resourceName);
        }
    }

    private Template getTemplate(String templateName) throws IOException {
        return tempConfig.getTemplate(templateName);
    }

    public String process(Object javaObject, String templateName) throws Exception {
        Template template = this.getTemplate(templateName);
        try (Writer writer = new StringWriter()) {
            // Template and model errors propagate to the caller, and try-with-resources closes the
            // StringWriter either way.
            template.process(javaObject, writer);
            return writer.toString();
        }
    }
    public String processWithTemplateString(Object model, String templateString) throws Exception {
        try (StringWriter out = new StringWriter()) {
            // The string is parsed again on every call under the fixed name "templateString", so
            // nothing is cached between calls.
            Template template = new Template("templateString", new StringReader(templateString), tempConfig);
            template.process(model, out);
            return out.toString();
        }
    }
}
