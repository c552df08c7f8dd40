/*
 * Checks that reaching the title menu after the sound answer creates the match1 record store with
 * four records on a first start.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundAnswerLeadsToTitleMenuAndFirstStartCreatesTheRecords() throws Exception {
        Handset.startToTitle();
        // With false, openRecordStore throws if the store does not already exist.
        RecordStore rs = RecordStore.openRecordStore("match1", false);
        assertEquals(4, rs.getNumRecords());
        rs.closeRecordStore();
    }
}
