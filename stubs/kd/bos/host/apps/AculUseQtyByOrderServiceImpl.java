// Stand-in for another app's distributed-transaction branch (bd/mpdm AculUseQtyByOrderServiceImpl): recomputes component-list used quantities for the order entries in the parameters. Written from this project's calls.
package kd.bos.host.apps;

import java.util.Map;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

public class AculUseQtyByOrderServiceImpl extends EventualConsistencyService {
    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        Map<?, ?> p = (Map<?, ?>) param;
        DtxResponse resp = new DtxResponse();
        resp.setData(new IMPDMMftGenStocksUtils().aculUseQtyByOrderEntryId((java.util.Collection<?>) p.get("orderEntryIdList"),
                (String) p.get("productiondomain")));
        return resp;
    }
}
