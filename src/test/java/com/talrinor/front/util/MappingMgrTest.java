/*
 * Checks MappingMgr's fallbacks against a Spring StaticMessageSource that starts empty for each
 * test. With no messages, codes default to "1600" and messages to "". Once RetCode.Inner.Default
 * and RetMsg.Default are set, missing keys fall back to those values instead. A second test checks
 * that BusinessException takes the same defaults, and resolves a code it was not given at read
 * time.
 */
package com.talrinor.front.util;

import static org.junit.Assert.assertEquals;

import com.talrinor.front.exception.BusinessException;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticMessageSource;

public class MappingMgrTest {

    /**
     * JUnit makes a new test instance for each test method, so messages set in one test never
     * reach another.
     */
    private final StaticMessageSource messages = new StaticMessageSource();
    private final MappingMgr mgr = new MappingMgr();

    @Before
    public void setUp() {
        mgr.setMessageSource(messages);
        mgr.init();
    }

    private void set(String key, String value) {
        messages.addMessage(key, Locale.getDefault(), value);
    }

    @Test
    public void codesAndMessagesFallBackToTheDefaults() {
        assertEquals("1600", mgr.getDefRetcode());
        assertEquals("1600", mgr.getTimeoutRetcode());
        assertEquals("", mgr.getRetcode("RetCode.Missing"));
        assertEquals("", mgr.getDefRetMsg());

        set("RetCode.Inner.Default", "9000");
        set("RetMsg.Default", "oops");
        set("RetCode.Inner.QTimeout", "9002");
        // No timeout key is set, so this follows the default: "1600" before the messages were set,
        // "9000" after.
        assertEquals("9000", mgr.getTimeoutRetcode());
        assertEquals("9000", mgr.getRetcode("RetCode.Missing", null));
        // QTimeout has its own key, and that key wins over the default.
        assertEquals("9002", mgr.getQTimeoutRetcode());
        assertEquals("oops", mgr.getRetMsg("RetMsg.Missing"));
        assertEquals("oops", mgr.getQTimeoutRetMsg());
        assertEquals("oops", mgr.getCanntConnectRetMsg());
    }

    @Test
    public void businessExceptionTakesTheDefaultsItIsNotGiven() {
        set("RetCode.Inner.Default", "9000");
        set("RetMsg.Default", "oops");
        BusinessException e = new BusinessException();
        assertEquals("9000", e.getRetcode());
        assertEquals("oops", e.getMemo());

        e = new BusinessException(null, "given");
        set("RetCode.Inner.Default", "9100");
        // The default changed after the exception was built, yet the new value is read back. So a
        // null retcode is looked up on each getRetcode call rather than fixed at construction.
        assertEquals("9100", e.getRetcode());
        assertEquals("given", e.getMemo());
    }
}
