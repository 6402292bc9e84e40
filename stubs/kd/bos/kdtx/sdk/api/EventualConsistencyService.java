// Stand-in for the host platform: an eventual-consistency branch; the host runs a registered branch at once, in process. Written from this project's calls.
package kd.bos.kdtx.sdk.api;

import java.util.List;

import kd.bos.host.Journal;
import kd.bos.host.Registry;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;

    /**
     * Host side: runs the branch {@code serviceClass} of app {@code cloud/app} with {@code param}. The class is the
     * named one when it is on the class path (this project's branches), else the one registered as kind
     * {@code service} under {@code cloud/app/<simple class name>} (other apps' stand-ins). Recorded in the Journal.
     */
    public static DtxResponse runBranch(String cloud, String app, String serviceClass, Object param) throws Exception {
        String simple = serviceClass.substring(serviceClass.lastIndexOf('.') + 1);
        Class<?> cls;
        try {
            cls = Class.forName(serviceClass);
        } catch (ClassNotFoundException e) {
            List<String> reg = Registry.classes("service", cloud + "/" + app + "/" + simple);
            if (reg.isEmpty()) throw new IllegalStateException("no distributed-transaction branch " + serviceClass);
            cls = Class.forName(reg.get(0));
        }
        Journal.add("dtx", cloud + "/" + app + "/" + simple + " " + param);
        DtxResponse resp;
        try {
            resp = ((EventualConsistencyService) cls.getDeclaredConstructor().newInstance()).execute(param, null);
        } catch (Exception e) {
            Journal.add("dtx", simple + " failed: " + e);
            throw e;
        }
        if (resp != null) Journal.add("dtx", simple + " -> " + resp);
        return resp;
    }
}
