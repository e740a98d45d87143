package com.melvaren.app.dialog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import dalvik.system.DexFile;

/**
 * 功能描述: 查找应用内实现(继承)某个类型的具体类
 * <p>
 * The app's classes are listed once: from the class path when it holds them (a JVM, Robolectric),
 * else from the APK's dex files (a device).
 */
public class DexClassFinder {

    private static final String PACKAGE_PREFIX = "com.melvaren.";

    private static List<String> sClassNames;

    /**
     * @return every concrete class of the app that is assignable to baseClass, by name order
     */
    public static List<Class> findImplClasses(Context context, Class<?> baseClass, String tag) {
        List<Class> implClasses = new ArrayList<>();
        ClassLoader classLoader = baseClass.getClassLoader();
        for (String className : getClassNames(context, classLoader, tag)) {
            try {
                Class<?> clazz = Class.forName(className, false, classLoader);
                if (clazz != baseClass && baseClass.isAssignableFrom(clazz) && !clazz.isInterface()
                        && !Modifier.isAbstract(clazz.getModifiers())) {
                    implClasses.add(clazz);
                }
            } catch (Throwable e) {
                Log.w(tag, "can't load class " + className + ": " + e);
            }
        }
        return implClasses;
    }

    private static synchronized List<String> getClassNames(Context context, ClassLoader classLoader, String tag) {
        if (sClassNames == null) {
            List<String> classNames = new ArrayList<>();
            try {
                Enumeration<URL> roots = classLoader.getResources(PACKAGE_PREFIX.replace('.', '/'));
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    String path = URLDecoder.decode(root.getPath(), "UTF-8");
                    if ("file".equals(root.getProtocol())) {
                        File dir = new File(path);
                        addClassFiles(dir.getParentFile().getParentFile(), dir, classNames);
                    } else if ("jar".equals(root.getProtocol())) {
                        addJarEntries(path.substring("file:".length(), path.indexOf("!/")), classNames);
                    }
                }
                if (classNames.isEmpty()) {
                    // 设备上: 类在APK的dex文件中
                    Enumeration<String> entries = new DexFile(context.getApplicationInfo().sourceDir).entries();
                    while (entries.hasMoreElements()) {
                        addClassName(entries.nextElement(), classNames);
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "can't list classes: " + e);
            }
            Collections.sort(classNames);
            sClassNames = classNames;
        }
        return sClassNames;
    }

    private static void addClassFiles(File base, File dir, List<String> classNames) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addClassFiles(base, file, classNames);
            } else if (file.getName().endsWith(".class")) {
                String relative = file.getPath().substring(base.getPath().length() + 1);
                addClassName(relative.substring(0, relative.length() - 6).replace(File.separatorChar, '.'), classNames);
            }
        }
    }

    private static void addJarEntries(String jarPath, List<String> classNames) throws Exception {
        JarFile jarFile = new JarFile(jarPath);
        try {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.endsWith(".class")) {
                    addClassName(name.substring(0, name.length() - 6).replace('/', '.'), classNames);
                }
            }
        } finally {
            jarFile.close();
        }
    }

    /**
     * Nested and anonymous classes are left out.
     */
    private static void addClassName(String className, List<String> classNames) {
        if (className.startsWith(PACKAGE_PREFIX) && className.indexOf('$') < 0 && !classNames.contains(className)) {
            classNames.add(className);
        }
    }
}
