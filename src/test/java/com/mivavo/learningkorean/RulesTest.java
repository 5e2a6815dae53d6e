/*
 * Robolectric tests for helper rules used across the app. They cover the key handling of
 * Util.decryption and Util.copyFile failing when its last write fails. BookMarkDB keeps one row
 * per id and type, tracks entries removed from the remind list as remembered, and copies saved
 * progress onto category lists. UtilRandom.getRandomIndex skips excluded indexes within its
 * bounds, and UtilStorage finds the cache files it made but refuses when no storage root has the
 * requested free space.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void decryptionShiftsByTheKeyModuloTenAndMakesSixtyFourASpace() {
		// Keys 3 and 13 give the same result, so only the key modulo ten matters. A negative key
		// is accepted, and null input yields an empty string.
		assertEquals("A A", Util.decryption("utu", 3));
		assertEquals("A A", Util.decryption("utu", 13));
		assertEquals("A", Util.decryption("o", -3));
		assertEquals("", Util.decryption(null, 3));
	}

	@Test(expected = IOException.class)
	public void copyFileFailsWhenTheLastBytesCannotBeWritten() throws Exception {
		File source = File.createTempFile("copy", ".db");
		// The source holds 100 zero bytes. /dev/full accepts the open, but writes to it fail with
		// no space left, so an IOException is expected.
		Files.write(source.toPath(), new byte[100]);
		// the bytes stay buffered until the close, which fails on a full device
		Util.copyFile(source, new File("/dev/full"));
	}

	@Test
	public void bookMarkDbKeepsOneRowPerWordAndTypeAndCopiesProgress() {
		BookMarkDB db = new BookMarkDB(RuntimeEnvironment.getApplication());
		GeneralEntry word = entry(1, 0);
		// Removing a remind entry records it as remembered: the remind list becomes empty and the
		// remembered list holds one entry.
		db.addRemindEntry(word);
		db.removeRemindEntry(word);
		assertEquals(0, db.getAllRemindEntry().size());
		assertEquals(1, db.getAllRememberedEntry().size());
		// Re-adding id 1 type 0 takes it out of the remembered list, and id 1 type 1 is a separate
		// row, so there are two remind entries and two bookmarks.
		db.addRemindEntry(word);
		db.addRemindEntry(entry(1, 1));
		assertEquals(0, db.getAllRememberedEntry().size());
		assertEquals(2, db.getAllRemindEntry().size());
		assertEquals(2, db.getAllBookMarkEntry().size());

		// Removing ids 2 and 3 marks them as remembered.
		db.removeRemindEntry(entry(2, 0));
		db.removeRemindEntry(entry(3, 0));
		ArrayList<GeneralEntry> list = new ArrayList<GeneralEntry>(Arrays.asList(entry(1, 0), entry(2, 0), entry(3, 0), entry(3, 0), entry(4, 0)));
		// Every entry whose id is remembered is dropped, including both copies of id 3. Of 1, 2,
		// 3, 3, 4, only ids 1 and 4 remain, since id 1 was re-added.
		db.removeRemembered(list);
		assertEquals(2, list.size());
		assertEquals(1, list.get(0).getId());
		assertEquals(4, list.get(1).getId());

		GeneralEntry progress = entry(2, 0);
		progress.setStar(3);
		progress.setScore(15);
		progress.setPassed(true);
		progress.setPositionPassed(4);
		// Stores progress for category id 2 type 0: 3 stars, score 15, passed, position passed 4.
		db.addCategoryBookmark(progress);
		ArrayList<GeneralEntry> categories = new ArrayList<GeneralEntry>(Arrays.asList(entry(1, 0), entry(2, 0), entry(2, 1)));
		// Progress is copied onto the list entry with the same id and type only. Entry (2, 1)
		// differs in type and keeps the defaults 0, 0, -1 and false, like entry (1, 0).
		db.setCategoryBookMark(categories);
		GeneralEntry copied = categories.get(1);
		assertTrue(copied.isPassed());
		assertEquals(Arrays.asList(3, 15, 4), Arrays.asList(copied.getStar(), copied.getScore(), copied.getPositionPassed()));
		for (int i : new int[] { 0, 2 })
			assertEquals(Arrays.asList(0, 0, -1, false), Arrays.asList(categories.get(i).getStar(),
					categories.get(i).getScore(), categories.get(i).getPositionPassed(), categories.get(i).isPassed()));
	}

	@Test
	public void randomIndexAvoidsTheGivenIndexesWithinItsBounds() {
		// 300 draws give each random call many chances to land on an excluded index.
		for (int i = 0; i < 300; i++) {
			int one = UtilRandom.getRandomIndex(2, 0, 4);
			int two = UtilRandom.getRandomIndex(1, 3, 0, 4);
			assertTrue(one >= 0 && one <= 4 && one != 2);
			assertTrue(two >= 0 && two <= 4 && two != 1 && two != 3);
			// With 0, 1 and 2 excluded between 0 and 3, only 3 is left, so the result is fixed.
			assertEquals(3, UtilRandom.getRandomIndex(0, 1, 2, 0, 3));
		}
		// When the bounds leave only an excluded value, that value is still returned, so (5, 5, 5)
		// gives 5.
		assertEquals(5, UtilRandom.getRandomIndex(5, 5, 5));
	}

	@Test
	public void storageFindsWhatItMadeAndRefusesWhenNoRootHasTheSpace() {
		Context context = RuntimeEnvironment.getApplication();
		// A minimum free space of 0 lets any root qualify. The file made in folder/sub is then
		// found by the joined relative path, while a name never created returns null.
		File made = UtilStorage.createCacheFile(context, 0, "folder", "sub", "au_1.mp3", true);
		assertEquals(made, UtilStorage.getCacheFile(context, "folder" + File.separator + "sub", "au_1.mp3"));
		assertNull(UtilStorage.getCacheFile(context, "folder" + File.separator + "sub", "au_2.mp3"));
		// No root has Long.MAX_VALUE bytes free, so both the directory lookup and the file
		// creation return null.
		assertNull(UtilStorage.getStorageDirByMinFreeSpace(context, "folder", Long.MAX_VALUE, true));
		assertNull(UtilStorage.createCacheFile(context, Long.MAX_VALUE, "folder", "sub", "au_2.mp3", true));
	}

	private GeneralEntry entry(int id, int type) {
		GeneralEntry entry = new GeneralEntry();
		entry.setId(id);
		entry.setType(type);
		return entry;
	}
}
