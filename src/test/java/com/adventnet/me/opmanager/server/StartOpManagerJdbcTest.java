package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The back-end modules of conf/NmsProcessesBE.conf: comments are left out, each module gets the
 * arguments of its line, and a module that cannot be made does not keep the ones after it from
 * starting.
 */
class StartOpManagerJdbcTest {

    public static class Module implements RunProcessInterface {
        String[] args;

        @Override
        public void callMain(String[] args) {
            this.args = args;
        }

        @Override
        public boolean isInitialized() {
            return args != null;
        }

        @Override
        public void shutDown() {
        }
    }

    @Test
    void modulesStartWithTheirArgumentsPastOneThatCannotBeMade(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.write(home.resolve("conf/NmsProcessesBE.conf"), Arrays.asList(
                "# the back-end modules",
                "com.example.NoSuchModule a b",
                Module.class.getName() + "  one\ttwo   # two arguments"));
        Properties saved = (Properties) System.getProperties().clone();
        int before = NmsUtil.runProcessModules.size();
        try {
            StartOpManagerJdbc.main(new String[] {"ROOT_DIR", home.toString()});
            List added = NmsUtil.runProcessModules.subList(before, NmsUtil.runProcessModules.size());
            assertEquals(1, added.size());
            assertEquals(Arrays.asList("one", "two"), Arrays.asList(((Module) added.get(0)).args));
            assertTrue(NmsUtil.webNMSModulesStarted);
        } finally {
            while (NmsUtil.runProcessModules.size() > before) {
                NmsUtil.runProcessModules.remove(before);
            }
            System.setProperties(saved);
        }
    }
}
