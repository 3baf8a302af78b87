package com.pelvatix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Manages the application environment configuration for a specific environment.
 * <p/>
 * The environment is selected per package from the file 'vzenvironment2.txt' on external storage
 * in a debuggable build, falling back to "prod".
 * <p/>
 * The configuration file will be a file called 'config.xml' located in the assets folder of the application.
 * <p/>
 * The schema for the configuration file is as follows:
 * <code><note>
 * <config>
 * <section name="com.example.app.Configuration">
 * <env name="dev">
 * <field name="baseApiUrl" value="http://localhost/api/" />
 * <field name="applicationId" value="2" />
 * </env>
 * <env name="copy of dev">
 * ...etc
 * </env>
 * </section>
 * </config>
 * </note></code>
 * <p/>
 * The <field> elements that appear under each <section> element must correspond to a public class variable
 * on the associated configuration class (this must be a descendant of ConfigSection).
 */
public class ConfigManager {

    /***
     * Contains the names of the known environments
     */
    public String[] ENVIRONMENTS = {"prod", "stage", "uat", "sit", "dit", "dev"};


    private static String currEnvName = null;

    private static HashMap<String, Section> registry;

    private static final String FILE = "config.xml";

    private static Context context;

    /**
     * Returns the name of the current environment configuration, or null before initialization.
     */
    public static String getCurrentEnvironmentName() {
        return currEnvName;
    }


    /**
     * Must be the first method called before using ConfigManager.
     * <p/>
     * Determines which environment configuration to use for this package and
     * reads the config.xml file for the settings.
     */
    public static final void initialize(Context c) {
        if (currEnvName == null) {
            ConfigManager.context = c;
            // read the environment name
            try {
                currEnvName = getEnvironmentName(ConfigManager.context.getPackageName());
            } catch (IOException ex) {
                // use prod
                currEnvName = "prod";
            }

            try {
                loadfile(context);
            } catch (IOException e) {
                throw new RuntimeException("The file " + ConfigManager.FILE + " could not be parsed from the assets folder.", e);
            } catch (SAXException e) {
                throw new RuntimeException("Invalid XML was found in " + ConfigManager.FILE + ". Be sure to escape all ampersands and check your XML.", e);
            }

        }
    }


    public static void saveEnvironments(ArrayList<EnvItem> items) throws IOException {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "vzenvironment2.txt");
        FileOutputStream fos = new FileOutputStream(file);
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fos));
        for (EnvItem i : items) {
            w.write(String.format("%s=%s\r\n", i.application, i.environment));
        }
        w.flush();
        w.close();
        fos.close();
    }

    public static ArrayList<EnvItem> loadEnvironments() throws IOException {
        ArrayList<EnvItem> items = new ArrayList<EnvItem>();
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "vzenvironment2.txt");
        FileInputStream fis = new FileInputStream(file);
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = br.readLine();
            while (line != null) {
                String[] props = line.split("=");
                if (props.length > 1) {
                    EnvItem item = new EnvItem(props[0], props[1]);
                    items.add(item);
                }
                line = br.readLine();
            }
        } finally {
            fis.close();
        }
        return items;
    }

    public static class EnvItem {
        public String application;
        public String environment;

        public EnvItem(String application, String environment) {
            this.application = application;
            this.environment = environment;
        }

        @Override
        public boolean equals(Object o) {
            EnvItem item = (EnvItem) o;
            return application.equals(item.application);
        }
    }

    /**
     * Returns the environment name configured for the given package in vzenvironment2.txt
     * on external storage, or "prod" if the package isn't listed or the app isn't debuggable.
     *
     * @throws java.io.IOException if the file could not be read
     */
    public static String getEnvironmentName(String packageName) throws IOException {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            return "prod";
        ArrayList<EnvItem> items = loadEnvironments();

        int index = items.indexOf(new EnvItem(packageName, ""));
        return index == -1 ? "prod" : items.get(index).environment;
    }


    /**
     * Returns the environment name stored in verizonenvironment.txt on external storage.
     *
     * @throws java.io.IOException if the file could not be read
     */
    public static String getEnvironmentName() throws IOException {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "verizonenvironment.txt");
        FileInputStream fis = new FileInputStream(file);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String env = br.readLine();
        fis.close();
        return env;
    }


    /**
     * Writes the environment name to verizonenvironment.txt on external storage.
     *
     * @param name The name of the env to set to
     * @throws java.io.IOException
     */
    public static void setEnvironmentName(String name) throws IOException {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "verizonenvironment.txt");
        FileOutputStream fos = new FileOutputStream(file);
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fos));
        w.write(name);
        w.flush();
        w.close();
        fos.close();
    }


    /**
     * Loads up a settings class for a specific environment configuration.
     */
    @SuppressWarnings("unchecked")
    public static final <T extends ConfigSection> T load(Class<? extends ConfigSection> type) {
        // verify they actually called initialize
        if (currEnvName == null) {
            throw new RuntimeException("ConfigManager has not been initialized. Please call initialize(appcontext) first.");
        }
        T newItem = (T) prepareSection(ConfigManager.registry, type);
        return newItem;
    }

    /**
     * Loads up a settings class for a specific environment configuration from the given asset file.
     */
    @SuppressWarnings("unchecked")
    public static final <T extends ConfigSection> T load(String filename, Class<? extends ConfigSection> type) {
        HashMap<String, Section> map;
        Parser parser = new Parser();
        InputStream stream = null;
        try {
            stream = context.getAssets().open(filename);
            map = parser.parse(stream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        HashMap<String, Section> sections = map;

        return (T) prepareSection(sections, type);
    }

    private static <T> T prepareSection(HashMap<String, Section> sections, Class<? extends ConfigSection> type) {
        String sectionName = type.getCanonicalName();
        Section section = sections.get(sectionName);
        if (section == null) {
            throw new RuntimeException(String.format("Section %s was not found in config.xml", sectionName));
        }

        Environment environment = section.environments.get(currEnvName);
        if (environment == null) {
            throw new RuntimeException(String.format("Environment %s was not found in section %s config.xml", currEnvName, sectionName));
        }


        HashMap<String, String> fields = environment.fields;

        Object o;
        try {
            o = type.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(String.format("Could not create new instance of %s.", sectionName), e);
        }

        // there can be less used values than there are fields. We will skip these
        T newItem = (T) o;
        for (String fieldName : fields.keySet()) {
            try {
                Field field = type.getField(fieldName);
                field.set(newItem, fields.get(fieldName));
            } catch (Exception e) {
                throw new RuntimeException(String.format("Error setting field %s on class %s.", fieldName, sectionName));
            }
        }

        return newItem;
    }

    private static void loadfile(Context context) throws IOException, SAXException {
        InputStream input = context.getAssets().open(FILE);
        // parse the ConfigManager XML into objects. This is so we can read the entire file into a hashmap
        Parser parser = new Parser();
        registry = parser.parse(input);
        input.close();
    }

    static class Parser {
        private static final String ROOT = "config";
        private static final String SECTION = "section";
        private static final String ENV = "env";
        private static final String FIELD = "field";
        private static final String NAME_ATTR = "name";
        private static final String VALUE_ATTR = "value";
        HashMap<String, Section> sections = new HashMap<String, Section>();
        Section currSection;
        Environment currEnvironment;
        private RootElement root = new RootElement("config");

        private Parser() {
        }

        protected HashMap<String, Section> parse(InputStream in) throws IOException, SAXException {
            setElementListners();
            Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            return sections;
        }

        protected void setElementListners() {
            root.getChild(SECTION).setElementListener(
                    new ElementListener() {
                        public void end() {
                        }

                        public void start(Attributes attributes) {
                            currSection = new Section();
                            currSection.environments = new HashMap<String, Environment>();
                            sections.put(attributes.getValue(NAME_ATTR), currSection);
                        }
                    });

            root.getChild(SECTION).getChild(ENV).setElementListener(
                    new ElementListener() {
                        public void end() {
                        }

                        public void start(Attributes attributes) {
                            currEnvironment = new Environment();
                            currEnvironment.fields = new HashMap<String, String>();
                            currSection.environments.put(attributes.getValue(NAME_ATTR), currEnvironment);
                        }
                    });

            root.getChild(SECTION).getChild(ENV).getChild(FIELD).setElementListener(
                    new ElementListener() {
                        public void end() {
                        }

                        public void start(Attributes attributes) {
                            currEnvironment.fields.put(attributes.getValue(NAME_ATTR), attributes.getValue(VALUE_ATTR));
                        }
                    });
        }
    }

    static class Section {
        public HashMap<String, Environment> environments;
    }

    static class Environment {
        public HashMap<String, String> fields;
    }
}
