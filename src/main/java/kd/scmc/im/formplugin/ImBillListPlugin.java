package kd.scmc.im.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base list plugin of the inventory bills (outsourcing in-bill list). Toolbar clicks and confirm
 * callbacks go to the list plugin defaults; subclasses handle their own items after calling super.
 */
public class ImBillListPlugin extends AbstractListPlugin {
}
