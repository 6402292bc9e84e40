// Stand-in for the host platform: the base of a bill form's plug-in. Written from this project's calls.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
