package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class RecordStoreNamesTest {
    @Before
    public void setUp() {
        Harness.init();
    }

    @Test
    public void savedMailSettingsReadBackFromTheRecordStore() {
        MailInfo mail = new MailInfo();
        mail.setFreeNumber("10086");
        mail.setChargeContent("abc");
        mail.setChargeCount(3);
        mail.setPage(2);
        RecordStoreNames.saveSave(mail, "a", "b", null, "x", 3);
        MailInfo back = RecordStoreNames.loadSave("a", "b", null, "x", 3);
        assertEquals("10086", back.getFreeNumber());
        assertEquals("abc", back.getChargeContent());
        assertEquals(3, back.getChargeCount());
        assertEquals(2, back.getPage());
    }
}
