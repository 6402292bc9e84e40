// Stand-in for the host platform: hears a basedata field about to open its lookup list. Written from this project's calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
