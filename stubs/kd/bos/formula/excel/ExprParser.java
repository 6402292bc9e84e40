// Stand-in for the host platform: parses a formula text (syntax errors throw). Written from this project's calls.
package kd.bos.formula.excel;

public class ExprParser {
    private ExprParser() {}

    public static Expr parse(String formula) {
        kd.bos.host.Expr.compile(formula);
        return new Expr(formula);
    }
}
