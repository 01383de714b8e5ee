// The Jira stand-in's user properties (e.g. jira.meta.mobile): one PropertySet per user, kept in the database
// as texts and read back as the type asked for.
package standin;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.opensymphony.module.propertyset.AbstractPropertySet;
import com.opensymphony.module.propertyset.PropertySet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserProperties implements UserPropertyManager {
    private final Db db;

    UserProperties(Host host) {
        this.db = host.db;
    }

    public PropertySet getPropertySet(ApplicationUser user) {
        return new UserPropertySet("userproperty:" + user.getKey());
    }

    private class UserPropertySet extends AbstractPropertySet {
        private final String entity;

        UserPropertySet(String entity) {
            this.entity = entity;
        }

        /**
         * The type argument is ignored, so keys of every type are listed, unlike a real
         * PropertySet, which lists only keys of the type asked for unless it is 0.
         */
        public Collection getKeys(String prefix, int type) {
            List<String> keys = new ArrayList<String>();
            for (String name : db.propertyNames(entity)) {
                if (prefix == null || name.startsWith(prefix)) {
                    keys.add(name);
                }
            }
            return keys;
        }

        public int getType(String key) {
            // Every stored key reports STRING here, whatever type it was set with, unlike a real
            // PropertySet, which keeps each value's type.
            return exists(key) ? STRING : 0;
        }

        public boolean exists(String key) {
            return db.property(entity, key) != null;
        }

        public void remove(String key) {
            db.setProperty(entity, key, null);
        }

        protected void setImpl(int type, String key, Object value) {
            db.setProperty(entity, key, value == null ? null : value.toString());
        }

        protected Object get(int type, String key) {
            String value = db.property(entity, key);
            if (value == null) {
                return null;
            }
            switch (type) {
                case BOOLEAN:
                    return Boolean.valueOf(value);
                case INT:
                    return Integer.valueOf(value);
                case LONG:
                    return Long.valueOf(value);
                default:
                    return value;
            }
        }
    }
}
