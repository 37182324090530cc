package com.calvodex.opmanager.server.re.rules;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.persistence.SchemaLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rule engine's lookups, loaded once from the rule tables when RuleAPI is first used: the rule
 * types joined to their modules, the operators joined to their key types, and the string and
 * numeric operators cut from those; a failed query leaves its lookup null.
 */
class RuleAPITest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
    }

    @Test
    void theLookupsLoadFromTheRuleTables() {
        assertNotNull(RuleAPI.RULETYPES);
        assertNotNull(RuleAPI.OPERATORS);
        assertNotNull(RuleAPI.STRINGOPERATORS);
        assertNotNull(RuleAPI.NUMERICOPERATORS);
        assertNotNull(RuleAPI.ACTIONTYPES);
        assertNotNull(RuleAPI.DEVTEMPLATERULETYPES);
    }
}
