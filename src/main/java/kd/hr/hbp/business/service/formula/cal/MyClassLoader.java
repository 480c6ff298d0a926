/*
 * Class loader for the generated calculation classes, delegating to the parent it is given.
 */
package kd.hr.hbp.business.service.formula.cal;

/**
 * 生成的计算类与函数类的类加载器：每次生成一个，类随加载器一起回收，父加载器加载公式平台自身的类
 */
public class MyClassLoader extends ClassLoader {

    public MyClassLoader(ClassLoader parent) {
        super(parent);
    }
}
