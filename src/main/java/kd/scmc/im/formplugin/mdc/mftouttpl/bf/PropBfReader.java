/*
 * Domain "E" variant of PomBfReader: it changes the stock entity and domain, and inherits the same
 * field mapping and outbound entities.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.ArrayList;
import java.util.List;

public class PropBfReader extends PomBfReader {

    @Override
    public String getStockEntity() {
        return "prop_mftstock";
    }

    @Override
    public String getProductionDomain() {
        return "E";
    }

    @Override
    public List<String> getReqOutEntities() {
        List<String> outEntityNames = new ArrayList<>(16);
        outEntityNames.add("im_mdc_mftproorder");
        outEntityNames.add("im_mdc_mftreturnorder");
        return outEntityNames;
    }

}
