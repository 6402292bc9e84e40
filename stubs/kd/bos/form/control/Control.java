// Stand-in for the host platform: a control of a form; keeps the click and item-click listeners the plug-ins register. Written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Control() {}
    public Control(String key) { this.key = key; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setView(IFormView view) { this.view = view; }

    public void addClickListener(ClickListener l) { if (!clickListeners.contains(l)) clickListeners.add(l); }
    public void addItemClickListener(ItemClickListener l) { if (!itemClickListeners.contains(l)) itemClickListeners.add(l); }
    public List<ClickListener> getClickListeners() { return clickListeners; }
    public List<ItemClickListener> getItemClickListeners() { return itemClickListeners; }

    /** a user click: beforeClick (may cancel), then click on every listener */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
            if (before.isCancel()) return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) l.click(new java.util.EventObject(this));
    }

    /** a user click on a toolbar or menu item of this control */
    public void itemClick(String itemKey, String operationKey) {
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
    }
}
