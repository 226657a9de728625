/*
 * Tests what only SQLiteHelper offers: defragmenting with auto-defragment on, reading a date
 * stored as text, and reopening after Java serialization. create deletes the file first, so each
 * test starts from an empty database holding one LOG row.
 */
package com.lorvitec.common.remote;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * What SQLiteHelper alone offers: defragmenting, dates and serialization.
 */
public class SQLiteHelperTest {

	private static SQLiteHelper create(String file, boolean autoDefragment) throws Exception {
		new File(file).delete();
		// The third argument turns auto-defragment on.
		SQLiteHelper helper = new SQLiteHelper(file, false, autoDefragment);
		helper.executeScript(new StringReader("create table LOG (AT varchar(20)); insert into LOG values ('2024-03-05 14:30:07');"));
		return helper;
	}

	@Test
	public void defragmentAndDates() throws Exception {
		SQLiteHelper helper = create("defrag.db", true);
		helper.defragment();
		ResultSet rs = helper.getStatement().executeQuery("PRAGMA auto_vacuum");
		// In SQLite, auto_vacuum 2 means incremental vacuum.
		assertEquals(2, rs.getInt(1));
		rs = helper.getStatement().executeQuery("select AT from LOG");
		// The text is compared with a GregorianCalendar date in the default time zone; Calendar
		// months are zero based, hence the MARCH constant.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30, 7).getTime(), SQLiteHelper.getDateFromRS(rs, 1));
		helper.closeConnection();
	}

	@Test
	public void serializedHelperReopensTheSameDatabase() throws Exception {
		SQLiteHelper helper = create("serialized.db", false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The helper is serialized while open and then closed, so the copy can only read the row
		// by connecting to the same file again.
		new ObjectOutputStream(bytes).writeObject(helper);
		helper.closeConnection();
		SQLiteHelper copy = (SQLiteHelper)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		ResultSet rs = copy.getStatement().executeQuery("select AT from LOG");
		assertEquals("2024-03-05 14:30:07", rs.getString(1));
		copy.closeConnection();
	}

}
