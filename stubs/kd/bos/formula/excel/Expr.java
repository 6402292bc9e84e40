// Stand-in for the host platform: a parsed formula (evaluated by the host's one expression evaluator). Written from this project's calls.
package kd.bos.formula.excel;

public class Expr {
    private final String text;

    Expr(String text) {
        this.text = text;
    }

    public void accept(VerifyVisitor visitor) {
        visitor.visit(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
