// Stand-in for the host platform: hears clicks on toolbar or menu items. Written from this project's calls.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {}
}
