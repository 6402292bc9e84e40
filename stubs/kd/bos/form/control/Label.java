// Stand-in for the host platform: a label whose text a plug-in sets. Written from this project's calls.
package kd.bos.form.control;

import kd.bos.host.Journal;

public class Label extends Control {
    public void setText(String text) {
        // In this stub the text only goes to the journal, whereas the platform's label shows it on
        // the user's page.
        Journal.add("label", key + ": " + text);
    }
}
