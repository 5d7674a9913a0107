// Part of the host stand-in used for runs and tests (not the host's code).
package stub.runner;

/**
 * The stand-in's settings: a system property, else the environment variable of the same name in
 * upper case with dots as underscores (es.hosts -> ES_HOSTS), else the default.
 */
public final class Settings {
    private Settings() {
    }

    public static String get(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
