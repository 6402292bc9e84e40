// Stand-in for the host platform: checks a formula's symbols against a context and lists those it cannot resolve. Written from this project's calls.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

public class VerifyVisitor {
    private final MapExecuteContext context;
    private final List<String> invalidSymbols = new ArrayList<>();

    public VerifyVisitor(MapExecuteContext context) {
        this.context = context;
    }

    void visit(String formula) {
        for (String name : kd.bos.host.Expr.names(formula)) {
            if (!context.contains(name) && !invalidSymbols.contains(name)) invalidSymbols.add(name);
        }
    }

    public List<String> getInvalidSymboList() {
        return invalidSymbols;
    }
}
