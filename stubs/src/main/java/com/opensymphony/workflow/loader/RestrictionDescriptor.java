// Stand-in for osworkflow 2.7.0's RestrictionDescriptor (the <restrict-to> of an action), taking its place on
// the class path: the same members, plus getConditionsDescriptor(), which Jira's osworkflow has and 001 calls.
package com.opensymphony.workflow.loader;

import com.opensymphony.workflow.InvalidWorkflowDescriptorException;
import com.opensymphony.workflow.util.Validatable;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

public class RestrictionDescriptor extends AbstractDescriptor implements Validatable {
    protected List conditions = new ArrayList();

    public RestrictionDescriptor() {
    }

    public RestrictionDescriptor(Element restriction) {
        init(restriction);
    }

    /** The <conditions> blocks (ConditionsDescriptor). */
    public List getConditions() {
        return conditions;
    }

    /** The one <conditions> block, or null. */
    public ConditionsDescriptor getConditionsDescriptor() {
        return conditions.isEmpty() ? null : (ConditionsDescriptor) conditions.get(0);
    }

    public void validate() throws InvalidWorkflowDescriptorException {
        for (Object c : conditions) {
            ((ConditionsDescriptor) c).validate();
        }
    }

    public void writeXML(PrintWriter out, int indent) {
        if (conditions.isEmpty()) {
            return;
        }
        XMLUtil.printIndent(out, indent);
        out.println("<restrict-to>");
        for (Object c : conditions) {
            ((ConditionsDescriptor) c).writeXML(out, indent + 1);
        }
        XMLUtil.printIndent(out, indent);
        out.println("</restrict-to>");
    }

    protected void init(Element restriction) {
        for (Object e : XMLUtil.getChildElements(restriction, "conditions")) {
            ConditionsDescriptor c = new ConditionsDescriptor((Element) e);
            c.setParent(this);
            conditions.add(c);
        }
    }
}
