/*
 * Stand-in for the host's Elasticsearch cluster: starts the real Elasticsearch 6.8.23 server, an
 * embedded node (once per JVM) with its netty4 HTTP, reindex and painless plugins, on 127.0.0.1 and
 * a free port, its data in a temporary folder. startOnce() points the module's client at it through
 * the settings es.hr.ip / es.hr.port; shutDown() (or the JVM's exit) stops it.
 */
package kd.bos.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.transport.Netty4Plugin;

public class EmbeddedEsNode extends Node {

    private static EmbeddedEsNode node;

    private static Path home;

    private EmbeddedEsNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Arrays.asList(Netty4Plugin.class, ReindexPlugin.class, PainlessPlugin.class), true);
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
        // the node name is set, none is derived
    }

    /** Starts the node once, removes every index, and points region "hr" at it. */
    public static synchronized void startOnce() {
        try {
            if (node == null) {
                home = Files.createTempDirectory("es-hr");
                node = new EmbeddedEsNode(Settings.builder().put("path.home", home.toString())
                        .put("path.data", home.resolve("data").toString()).put("node.name", "hr")
                        .put("cluster.name", "hr-stand-in").put("network.host", "127.0.0.1").put("http.port", 0)
                        .put("transport.tcp.port", 0).put("discovery.type", "single-node").build());
                node.start();
                Runtime.getRuntime().addShutdownHook(new Thread(EmbeddedEsNode::shutDown));
            }
            node.client().admin().indices().prepareDelete("_all").get();
        } catch (IOException | NodeValidationException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("es.hr.ip", "127.0.0.1");
        System.setProperty("es.hr.port", String.valueOf(
                node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort()));
    }

    /** Stops the node, if started, and removes its data folder. */
    public static synchronized void shutDown() {
        if (node == null) {
            return;
        }
        try {
            node.close();
            Files.walk(home).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        node = null;
    }
}
