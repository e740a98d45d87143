/*
 * Stand-in for KoSP (me.alzz.kosp): a base class whose Preference objects are property delegates
 * over one SharedPreferences file. A Preference with no key uses the property's name. A
 * preference(...) delegate yields a Preference of values kept per sub-key, stored under
 * "<name><separator><subKey>" (postfix mode) or "<subKey><separator><name>". The static
 * ...$default methods are the forms the Kotlin compiler gives for the default arguments.
 */
package me.alzz.kosp;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.reflect.KProperty;

public abstract class KoSharePrefs {

    private final Context context;
    private SharedPreferences sp;

    public KoSharePrefs(Context context) {
        this.context = context;
    }

    protected abstract String getPREFS_FILE_NAME();

    private SharedPreferences getSp() {
        if (sp == null) {
            sp = context.getSharedPreferences(getPREFS_FILE_NAME(), Context.MODE_PRIVATE);
        }
        return sp;
    }

    protected final <T> Preference<T> pref(T def, String name) {
        return new Preference<>(name, def);
    }

    public static Preference pref$default(KoSharePrefs prefs, Object def, String name, int mask, Object marker) {
        return prefs.pref(def, (mask & 2) != 0 ? "" : name);
    }

    protected final <T> Preference<Preference<T>> preference(T def, String name, String separator, boolean postfixMode) {
        Preference<T> pref = new Preference<>(name, def);
        pref.separator = separator;
        pref.postfixMode = postfixMode;
        return new Preference<>(name, pref);
    }

    public static Preference preference$default(KoSharePrefs prefs, Object def, String name, String separator,
                                                boolean postfixMode, int mask, Object marker) {
        return prefs.preference(def, (mask & 2) != 0 ? "" : name, (mask & 4) != 0 ? "_" : separator,
                (mask & 8) != 0 ? false : postfixMode);
    }

    public class Preference<T> {

        private String name;
        private final T def;
        private String separator = "_";
        private boolean postfixMode;
        private KProperty<?> property;

        Preference(String name, T def) {
            this.name = name == null ? "" : name;
            this.def = def;
        }

        private String key(KProperty<?> p) {
            return name.isEmpty() ? p.getName() : name;
        }

        @SuppressWarnings("unchecked")
        public T getValue(Object thisRef, KProperty<?> p) {
            String key = key(p);
            SharedPreferences prefs = getSp();
            Object value;
            if (def instanceof Integer) {
                value = prefs.getInt(key, (Integer) def);
            } else if (def instanceof Long) {
                value = prefs.getLong(key, (Long) def);
            } else if (def instanceof Float) {
                value = prefs.getFloat(key, (Float) def);
            } else if (def instanceof Boolean) {
                value = prefs.getBoolean(key, (Boolean) def);
            } else if (def instanceof String) {
                value = prefs.getString(key, (String) def);
            } else if (def instanceof Preference) {
                Preference<?> inner = (Preference<?>) def;
                if (inner.name.isEmpty()) {
                    inner.name = name;
                }
                inner.property = p;
                value = inner;
            } else {
                throw new UnsupportedOperationException("can't save this type into share preferences");
            }
            return (T) value;
        }

        public void setValue(Object thisRef, KProperty<?> p, T value) {
            String key = key(p);
            SharedPreferences.Editor editor = getSp().edit();
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else {
                throw new UnsupportedOperationException("can't save this type into share preferences");
            }
            editor.apply();
        }

        private Preference<T> sub(String subKey) {
            String n = name.isEmpty() ? property.getName() : name;
            return new Preference<>(postfixMode ? n + separator + subKey : subKey + separator + n, def);
        }

        public T get(String subKey) {
            return sub(subKey).getValue(null, property);
        }

        public void put(String subKey, T value) {
            sub(subKey).setValue(null, property, value);
        }
    }
}
