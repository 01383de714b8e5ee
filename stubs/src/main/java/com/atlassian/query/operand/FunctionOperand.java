// Jira stand-in: a JQL function call in a query (a small real one): its name and arguments.
package com.atlassian.query.operand;

import java.util.List;

public class FunctionOperand implements Operand {
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }
}
