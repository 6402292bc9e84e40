// Stand-in for the host platform: a conversion-rule condition/formula (its expression text), read from JSON. Written from this project's calls.
package kd.bos.entity.botp;

public class CRCondition {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
