// A group of the Jira stand-in (Crowd's group), known by its name.
package standin;

import com.atlassian.crowd.embedded.api.Group;

public class GroupImpl implements Group {
    private final String name;

    GroupImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int compareTo(Group o) {
        return name.compareToIgnoreCase(o.getName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && ((Group) o).getName().equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
