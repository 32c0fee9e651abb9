package hk.zalnovan.komicareader;

import static org.junit.Assert.assertArrayEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Test
    public void openDatabaseSeedsTheSevenDefaultBoards() {
        Database.openDatabase(RuntimeEnvironment.getApplication());
        BoardList.markDirty();
        assertArrayEquals(Database.boardNames, BoardList.getBoardNames());
    }
}
