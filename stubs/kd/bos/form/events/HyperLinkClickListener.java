// Stand-in for the host platform: hears hyperlink clicks in an entry grid. Written from this project's calls.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
