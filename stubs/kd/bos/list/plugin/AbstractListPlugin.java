// Stand-in for the host platform: the base of a list form's plug-in (adds the list's filter events). Written from this project's calls.
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void filterContainerInit(FilterContainerInitArgs args) {}
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {}
}
