/*
 * Loads a JSON scenario from the test classpath, hands the parsed object to the host runner and
 * joins the printed lines with newlines, so that tests can search one text. Feature.OrderedField
 * keeps the scenario's key order. A missing resource throws IllegalArgumentException, and a read
 * failure is wrapped in IllegalStateException.
 */
package kd.scmc.im;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Runner;

/** Runs a scenario from src/test/resources/scenarios through the host runner and gives back what it printed. */
public final class Scenarios {
    private Scenarios() {
    }

    public static String run(String name) {
        try (InputStream in = Scenarios.class.getResourceAsStream("/scenarios/" + name)) {
            if (in == null) {
                throw new IllegalArgumentException("no scenario " + name);
            }
            // The whole file is read and decoded as UTF-8, so the non-ASCII text in scenarios
            // arrives intact.
            List<String> lines = Runner.run(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            return String.join("\n", lines);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
