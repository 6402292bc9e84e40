/*
 * Feeds one example file straight to Runner.run and checks that the split-generated bill 5002 is
 * refused unaudit while 5001 is unaudited.
 */
package kd.scmc.im.opplugin.mdc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Runner;

/** Runs examples/unaudit-split-bill.json: the split bill is rejected, the other one is unaudited. */
class SplitAndRestructUnAuditExampleTest {
    @Test
    void splitBillIsRejectedOtherIsUnaudited() throws Exception {
        // Feature.OrderedField keeps the parsed object's keys in file order before the runner
        // reads it.
        List<String> lines = Runner.run(JSON.parseObject(Files.readString(Path.of("examples/unaudit-split-bill.json")), Feature.OrderedField));
        String out = String.join("\n", lines);
        assertTrue(out.contains("operate: unaudit im_mdc_mftproorder: success=false ok=[5001]"), out);
        assertTrue(out.contains("error: bill 5002 (MFTPRO-0002) Error: 分割改制生成的单据不允许反审核。"), out);
        // Status is matched per printed line, one store row per line: 5001 ends at A and 5002
        // stays at C.
        assertTrue(lines.stream().anyMatch(l -> l.contains("\"id\":5001") && l.contains("\"billstatus\":\"A\"")), out);
        assertTrue(lines.stream().anyMatch(l -> l.contains("\"id\":5002") && l.contains("\"billstatus\":\"C\"")), out);
    }
}
