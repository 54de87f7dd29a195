/*
 * Merges the server's catalog into the local library for a signed-in user; anonymous users are
 * sent to updateFreeBookList instead. A request sized to the screen is run, and its reply is
 * applied to three collections in turn: e-books, image books with their groups, and audio books.
 * For each collection the reply is first reduced to one entry per id. Local entries inside the
 * reply's window that the reply no longer lists are deleted, and each reply entry is then added,
 * deleted or merged field by field into the stored one. New items may raise notifications and
 * queue persistent download tasks. State is then saved and the count of new items is returned.
 */
package sk.dordaro.android.eBookReader.ebook;
import android.app.Service;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import sk.dordaro.android.eBookReader.ebook.exception.EShopApiException;
import sk.dordaro.android.eBookReader.eshopApi.UpdateListService;
import sk.dordaro.android.eBookReader.util.Properties;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

/**
 * Service whose shown work is the library update; every read and write of the library goes through
 * getReader(), while the signed-in check uses Reader.getInstance().
 */
public class Worker extends Service {

	/** The task being processed. */
	public static Task processingTask = null;
	
	/**
	 * Synchronized, so concurrent calls on one service instance run one at a time and never
	 * interleave their library edits. mandatory drops the since-date from the request, and
	 * automatic suppresses every notification and download task. Returns the number of newly added
	 * e-books, image books and audio books. Returns 0 for anonymous users, for request or parse
	 * failures and for a stop request, and throws when the reply is missing or a fault.
	 */
	public synchronized int updateBookList(final boolean mandatory, final boolean automatic)
			throws EShopApiException {
		if (Reader.getInstance().getUserId() == -1) { //anonymous
			Log.i("eBookReader", "Update called for anonymous user");
			// The return that follows gives 0 whatever updateFreeBookList does, so callers never
			// see a new-item count for anonymous users.
			updateFreeBookList();
			return 0;
		}
		
		Log.i("eBookReader", "Update called for non anonymous user");
		
		WindowManager wm = (WindowManager) this.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Orientation is judged only by comparing the two sides, so a square display counts as
		// portrait.
		Boolean isLandscapeMode = display.getWidth() > display.getHeight();

		int width;
		// Takes the shorter side so the value sent does not change with rotation: an 800x480
		// landscape display and a 480x800 portrait one both give 480.
		if (isLandscapeMode) {
			width = display.getHeight();
		} else {
			width = display.getWidth();
		}

		// Thumbnail size by screen class: 0 = normal, 1 = large, 2 = xlarge
		int bookClass = 100;
		int screenClass = isLargeDisplay().ordinal();
		if (screenClass == 0) {
			bookClass = Properties.getIntProperty("normalThumbSize");
		} else if (screenClass == 1) {
			bookClass = Properties.getIntProperty("largeThumbSize");
		} else if (screenClass == 2) {
			bookClass = Properties.getIntProperty("xLargeThumbSize");
		}

		Log.i("eBookReader", "updating with width=" + bookClass);
		final UpdateListService updateService;
		// A mandatory update passes null where the stored last update date would go, so the
		// request is built without a since-date.
		if (mandatory)
			updateService = new UpdateListService(getReader(), null, bookClass, width);
		else
			updateService = new UpdateListService(getReader(),
					getReader().getLastUpdateDate(), bookClass, width);

		Log.i("eBookReader", "TEST updateBookList updateService.execute");
		// Each listed failure is logged and reported as 0 new items before the library or the last
		// update date is touched, so the next non-mandatory call asks again from the same stored
		// date.
		try {
			updateService.execute();
		} catch (IOException e) {
			Log.e("eBookReader","IOException 1 " + Log.getStackTraceString(e),e);
			return 0;
		} catch (SAXException e) {
			Log.e("eBookReader","SAXException 2 " + Log.getStackTraceString(e),e);
			return 0;
		} catch (ParserConfigurationException e) {
			Log.e("eBookReader","ParserConfigurationException 3 " + Log.getStackTraceString(e),e);
			return 0;
		}
		Log.i("eBookReader", "TEST updateBookList updateService.getResponse");
		UpdateListService.UpdateListResponse response = updateService.getResponse();
		// A null reply and a fault reply both go to the else branch, which throws.
		if (response != null && !response.isFault()) {

			Log.i("eBookReader", "library before ("
					+ getReader().getLibrary().size() + "):"
					+ getReader().getLibrary());

			int countNew = 0;
			int countChanged = 0;

			// Check for deleted books and set status of last posittion to "deleted"
			List<EBook> diffLibrary1 = new ArrayList<EBook>(getReader().getLibrary());
			
			HashMap<String, EBook> responseBook = new HashMap<String, EBook>();
			// Walks the reply backwards and keeps, per id, the entry with the latest orderFrom; on
			// a tie the one nearer the end of the list wins. Example: if index 0 has the later
			// orderFrom and index 2 the earlier, index 2 is stored first and then replaced by
			// index 0.
			for (int i = response.getEbooks().size() - 1; i >= 0; --i) {
				// Stopping here leaves the library untouched, because no deletion or addition has
				// happened yet.
				if (Worker.processingTask.stopped) {
					return 0;
				}
				
				// Checked for every entry, so a switch to the anonymous user while this loop runs
				// abandons the update with 0.
				if (Reader.getInstance().getUserId() == -1) { //anonymous
					return 0;
				}
				
				EBook book = response.getEbooks().get(i);
				if (responseBook.containsKey(book.getId())) {
					if (responseBook.get(book.getId()).getOrderFrom().compareTo(book.getOrderFrom()) < 0) {
						responseBook.remove(book.getId());
						responseBook.put(book.getId(), book);
					}
				} else {
					responseBook.put(book.getId(), book);
				}
			}
			Log.i("eBookReader", "responseBook:" + responseBook);
			
			// Without a lastUpdateFromDate in the reply, nothing is deleted for being absent. With
			// one, only local books whose orderFrom is at or after it are compared against the
			// reply, so older books missing from a partial reply are kept.
			if (response.getLastUpdateFromDate() != null) {				
				for (EBook book : diffLibrary1) {
					if ((book.getOrderFrom().compareTo(response.getLastUpdateFromDate()) >= 0) && !responseBook.containsKey(book.getId())) {
						// Position and status are reset on the object before it leaves the
						// library, so whatever deleteEBook does with the book sees the deleted
						// state.
						book.setLastPosition(0, 0);
						book.setStatus("deleted");
						getReader().deleteEBook(book);
						// countChanged is a 0/1 flag, not a tally; every branch sets it to 1.
						countChanged = 1;
						Log.d("eBookReader", "deleted book '" + book.getTitle() + "'");						
					}
				}				
			}

			// Holds only books added in this run; it alone decides which new-book notifications
			// and download tasks follow.
			ArrayList<EBook> bookList = new ArrayList<EBook>();
			int increment = 0;
			for (EBook book : responseBook.values()) {
				EBook existingBook = getReader().getEBook(book.getId());
				increment++;
				// annouce() runs after every 15th reply entry and once more after the loop: 40
				// entries give calls at 15 and 30, then the final one.
				if (increment%15 == 0) annouce();
				if (existingBook == null) {
					// A reply marking an unknown book deleted is skipped, so it is never added.
					if (!book.getStatus().equals("deleted")) {
						countNew++;
						bookList.add(book);
						getReader().addEBookIntoLibrary(book);
						book.saveCoverImage();
						countChanged = 1;
						continue;
					} else {
						continue;
					}
				} else {
					// The order window is copied before the deleted check, so even a book about to
					// be deleted carries the reply's dates.
					existingBook.setOrderFrom(book.getOrderFrom());
					existingBook.setOrderTo(book.getOrderTo());
					if (book.getStatus().equals("deleted")) {
						existingBook.setLastPosition(0, 0);
						existingBook.setStatus(book.getStatus());
						getReader().deleteEBook(existingBook);
						countChanged = 1;
						continue;
					}
					// A changed preview URL re-saves the cover of the stored book; this change
					// alone does not raise countChanged.
					if (!book.getPreviewUrl().equals(existingBook.getPreviewUrl())) {
						existingBook.setPreviewUrl(book.getPreviewUrl());
						existingBook.saveCoverImage();
					}
					// A local full copy that the reply now marks as a sample is deleted and
					// replaced by the reply object, while the checks below keep updating the
					// removed object.
					if (book.getIsSample().equals("yes") && !existingBook.getIsSample().equals("yes") && existingBook.getType() == EBook.EBookTypes.LOCAL) {
						existingBook.setStatus(book.getStatus());
						getReader().deleteEBook(existingBook);
						getReader().addEBookIntoLibrary(book);
						countChanged = 1;
					}
					// Turning into a sample resets the reading position to the start; turning back
					// from a sample keeps the position.
					if (existingBook.getIsSample() != null && !existingBook.getIsSample().equals(book.getIsSample())) {
						if (book.getIsSample().equals("yes")) {
							existingBook.setLastPosition(0, 0);
						}						
						existingBook.setIsSample(book.getIsSample());
						countChanged = 1;
					}					
					if (existingBook.getTitle() != null && !existingBook.getTitle().equals(book.getTitle())) {
						existingBook.setTitle(book.getTitle());
						countChanged = 1;
					}
					if (existingBook.getAuthors() != null && !existingBook.getAuthors().equals(book.getAuthors())) {
						existingBook.setAuthors(book.getAuthors());
						countChanged = 1;
					}
					// Unlike its neighbours, this check also fills in a null local sort string.
					if (existingBook.getAuthorSortString() == null || !existingBook.getAuthorSortString().equals(book.getAuthorSortString())) {
						existingBook.setAuthorSortString(book.getAuthorSortString());					
						countChanged = 1;
					}
					if (existingBook.getOrderFrom() != null && !existingBook.getOrderFrom().equals(book.getOrderFrom())) {
						existingBook.setOrderFrom(book.getOrderFrom());
						countChanged = 1;
					}
					if (existingBook.getOrderTo() != null && !existingBook.getOrderTo().equals(book.getOrderTo())) {
						existingBook.setOrderTo(book.getOrderTo());
						countChanged = 1;
					}					
				}
			}

			// Final call covering the entries after the last multiple of 15.
			annouce();

			// Notification 4 is shown when something changed or was deleted but nothing was added.
			if (bookList.isEmpty() && countChanged == 1) {
				if (!automatic) showNotification(4, "", "");
			}

			// Fewer than four new books raise one notification each with title and id; four or
			// more raise one notification carrying the count. Example: 3 new books give 3
			// notifications, 5 give one with "5".
			if (bookList.size() < 4) {
				for (EBook book : bookList) {
					if (!automatic) {
						showNotification(1, book.getTitle(), book.getId());
						
						// The auto-download preference is read for every book; each queued task is
						// marked to persist, with flags set to 1.
						if (!SharedPreferencesManager.autoDownloadContent(this)) continue;
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_BOOK, new String[] {book.getId()});
						autoDownload.flags = 1;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			} else if (!automatic) {
				showNotification(3, bookList.size() + "", null);				
				if (SharedPreferencesManager.autoDownloadContent(this)) {
					for (EBook book : bookList) {
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_BOOK, new String[] {book.getId()});
						autoDownload.flags = 1;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			}

			Log.i("eBookReader", "library after ("
					+ getReader().getLibrary().size() + "):"
					+ getReader().getLibrary());

			Log.i("eBookReader", "press library before ("
					+ getReader().getImageBookLibrary().size() + "):"
					+ getReader().getImageBookLibrary());

			// Cleared so the press-only notification below reflects only image-book changes.
			countChanged = 0;
			// Check for deleted publicationss and set status of last posittion to "deleted"
			List<ImageBook> diffLibrary3 = new ArrayList<ImageBook>(getReader().getImageBookLibrary());
			
			
			// Same per-id reduction as for e-books, but the entry with the latest created value
			// wins.
			HashMap<String, ImageBook> responseImageBooks = new HashMap<String, ImageBook>();
			for (int i = response.getImagebooks().size() - 1; i >= 0; --i) {
				ImageBook book = response.getImagebooks().get(i);
				if (responseImageBooks.containsKey(book.getId())) {
					if (responseImageBooks.get(book.getId()).getCreated().compareTo(book.getCreated()) < 0) {
						responseImageBooks.remove(book.getId());
						responseImageBooks.put(book.getId(), book);
					}
				} else {
					responseImageBooks.put(book.getId(), book);
				}
			}
			Log.i("eBookReader", "responseBook:" + responseImageBooks);
			
			// The deletion window for image books is judged by validFrom rather than an order
			// date.
			if (response.getLastUpdateFromDate() != null) {				
				for (ImageBook book : diffLibrary3) {
					if ((book.getValidFrom().compareTo(response.getLastUpdateFromDate()) >= 0) && !responseImageBooks.containsKey(book.getId())) {
						book.setLastPosition(0);
						book.setStatus("deleted");
						getReader().deleteImageBook(book);
						countChanged = 1;
						Log.d("eBookReader", "deleted press '" + book.getName() + "'");						
					}
				}				
			}			
			
			ArrayList<ImageBook> imageBooks = new ArrayList<ImageBook>();
			
			// countNew keeps growing here, so the method's result adds image books to the e-book
			// count.
			for (ImageBook book : responseImageBooks.values()) {
				Log.i("eBookReader", "Imagebook id=" + book +
						", groupId=" + book.getGroupId());
				ImageBook existingImageBook = getReader().getImageBook(book.getId());
				if (existingImageBook == null) {
					if (!book.getStatus().equals("deleted")) {
						countNew++;
						imageBooks.add(book);
						getReader().addImageBookIntoLibrary(book);
						book.saveCoverImage();
						countChanged = 1;
						continue;
					} else {
						continue;
					}
				} else {
					// The validity window is copied before the deleted check, as with e-books.
					existingImageBook.setValidFrom(book.getValidFrom());
					existingImageBook.setValidTo(book.getValidTo());
					if (book.getStatus().equals("deleted")) {
						existingImageBook.setLastPosition(0);
						existingImageBook.setStatus(book.getStatus());
						getReader().deleteImageBook(existingImageBook);
						countChanged = 1;
						continue;
					}
					// A reply without a preview URL leaves the stored one alone; here a cover
					// change also raises the flag.
					if (book.getPreviewUrl() != null && !book.getPreviewUrl().equals(existingImageBook.getPreviewUrl())) {
						existingImageBook.setPreviewUrl(book.getPreviewUrl());
						existingImageBook.saveCoverImage();
						countChanged = 1;
					}
					// The reply's sample marker may be null here; a null marker skips both sample
					// checks.
					if (book.getIsSample() != null && book.getIsSample().equals("yes") && !existingImageBook.getIsSample().equals("yes") && existingImageBook.getType() == ImageBook.ImageBookTypes.LOCAL) {
						existingImageBook.setStatus(book.getStatus());
						getReader().deleteImageBook(existingImageBook);
						getReader().addImageBookIntoLibrary(book);
						countChanged = 1;
					}
					if (existingImageBook.getIsSample() != null && !existingImageBook.getIsSample().equals(book.getIsSample())) {
						if (book.getIsSample().equals("yes")) {
							existingImageBook.setLastPosition(0);
						}						
						existingImageBook.setIsSample(book.getIsSample());
						countChanged = 1;
					}
					if (existingImageBook.getGroupId() != book.getGroupId()) {
						existingImageBook.setGroupId(book.getGroupId());
						countChanged = 1;
					}
					if (existingImageBook.getEditionNo() != null && !existingImageBook.getEditionNo().equals(book.getEditionNo())) {
						existingImageBook.setEditionNo(book.getEditionNo());
						countChanged = 1;
					}
					if (existingImageBook.getName() != null && !existingImageBook.getName().equals(book.getName())) {
						existingImageBook.setName(book.getName());
						countChanged = 1;
					}
					if (existingImageBook.getValidFrom() != null && !existingImageBook.getValidFrom().equals(book.getValidFrom())) {
						existingImageBook.setValidFrom(book.getValidFrom());
						countChanged = 1;
					}
					if (existingImageBook.getValidTo() != null && !existingImageBook.getValidTo().equals(book.getValidTo())) {
						existingImageBook.setValidTo(book.getValidTo());
						countChanged = 1;
					}
					if (existingImageBook.getYear() != null && !existingImageBook.getYear().equals(book.getYear())) {
						existingImageBook.setYear(book.getYear());
						countChanged = 1;
					}
					if (existingImageBook.getSpineSize() != book.getSpineSize()) {
						existingImageBook.setSpineSize(book.getSpineSize());
						countChanged = 1;
					}
					if (existingImageBook.getFileSize() != book.getFileSize()) {
						existingImageBook.setFileSize(book.getFileSize());
						countChanged = 1;
					}
                    if (existingImageBook.getLiteAddonUrl() != null && !existingImageBook.getLiteAddonUrl().equals(book.getLiteAddonUrl())) {
                        existingImageBook.setLiteAddonUrl(book.getLiteAddonUrl());
						countChanged = 1;
                    }
                    if (existingImageBook.getTopRightCorner() != null && !existingImageBook.getTopRightCorner().equals(book.getTopRightCorner())) {
                        existingImageBook.setTopRightCorner(book.getTopRightCorner());
                        countChanged = 1;
                    }
					// Matching addon versions skip the closing flag update. For a reply version of
					// "1", addons are downloaded and the outcome is notified, and the version is
					// stored only on success. A failed download therefore leaves the versions
					// different, so the next update tries again. Any other version is stored
					// without a download.
					if (existingImageBook.getAddonVersion().equals(book.getAddonVersion())) {
                        continue;
                    } else {
                        if ("1".equals(book.getAddonVersion())) {
                            boolean downloadResult = downloadAddonsForBook(existingImageBook);
                            showAddonNotification(downloadResult, existingImageBook);
                            if (downloadResult) {
                                existingImageBook.setAddonVersion(book.getAddonVersion());
                            }
                        } else {
                            existingImageBook.setAddonVersion(book.getAddonVersion());
                        }
                    }
					countChanged = 1;
				}
			}
			
			// Groups are matched only against image books now in the library, after the merge
			// above; reply groups that no stored image book references are ignored.
			List<ImageBookGroup> imageBookGroups = response.getGroups();

			List<ImageBook> library = getReader().getImageBookLibrary();
			for (ImageBook book : library) {
				for (ImageBookGroup group : imageBookGroups) {
					// The inner loop breaks on the first matching group, so a duplicate group id
					// in the reply is applied once per book. Group updates never set countChanged.
					if (group.getId() == book.getGroupId()) {
						ImageBookGroup existingGroup = getReader().getGroup(group.getId());
						if (existingGroup == null) {
							getReader().addGroupIntoLibrary(group);
							break;
						} else {
							existingGroup.setGroupName(group.getGroupName());
							existingGroup.setGroupLanguage(group.getGroupLanguage());
							existingGroup.setGroupNextEdition(group.getGroupNextEdition());
							existingGroup.setGroupOrderFrom(group.getGroupOrderFrom());
							existingGroup.setGroupOrderTo(group.getGroupOrderTo());
							existingGroup.setGroupPeriodicity(group.getGroupPeriodicity());
							existingGroup.setPeriodicities(group.getPeriodicities());
							existingGroup.setGroupReleases(group.getGroupReleases());
							break;
						}
					}
				}				
			}
				
			// Same notification and download rules as for e-books, using the press notifications
			// and image-book download tasks.
			if (imageBooks.isEmpty() && countChanged == 1) {
				if (!automatic) showPressNotification(4, "", "");
			}

			// Below four new image books each gets its own notification and possible download
			// task; at four or more a single notification carries the count.
			if (imageBooks.size() < 4) {
				for (ImageBook book : imageBooks) {
					if (!automatic) {
						showPressNotification(1, book.getName(), book.getId());
						
						if (!SharedPreferencesManager.autoDownloadContent(this)) continue;
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_IMAGE_BOOK, new String[] {book.getId()});
						autoDownload.flags = 1;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			} else if (!automatic) {
				showPressNotification(3, imageBooks.size() + "", null);
				
				if (SharedPreferencesManager.autoDownloadContent(this)) {
					for (ImageBook book : imageBooks) {
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_IMAGE_BOOK, new String[] {book.getId()});
						autoDownload.flags = 1;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			}

			Log.i("eBookReader", "presslibrary after ("
					+ getReader().getImageBookLibrary().size() + "):"
					+ getReader().getImageBookLibrary());

			Log.i("eBookReader", "audiobooks library before ("
					+ getReader().getAudioBookLibrary().size() + "):"
					+ getReader().getAudioBookLibrary());

			// Cleared again, so the audio-book notification reflects only this pass.
			countChanged = 0;
			// Check for deleted publicationss and set status of last posittion to "deleted"
			List<AudioBook> diffLibrary4 = new ArrayList<AudioBook>(getReader().getAudioBookLibrary());
			
			// Per id, the entry with the latest orderFrom wins, as for e-books.
			HashMap<String, AudioBook> responseAudioBooks = new HashMap<String, AudioBook>();
			for (int i = response.getAudiobooks().size() - 1; i >= 0; --i) {
				AudioBook book = response.getAudiobooks().get(i);
				if (responseAudioBooks.containsKey(book.getId())) {
					if (responseAudioBooks.get(book.getId()).getOrderFrom().compareTo(book.getOrderFrom()) < 0) {
						responseAudioBooks.remove(book.getId());
						responseAudioBooks.put(book.getId(), book);
					}
				} else {
					responseAudioBooks.put(book.getId(), book);
				}
			}
			Log.i("eBookReader", "responseAudioBook:" + responseAudioBooks);
			
			if (response.getLastUpdateFromDate() != null) {				
				for (AudioBook book : diffLibrary4) {
					if ((book.getOrderFrom().compareTo(response.getLastUpdateFromDate()) >= 0) && !responseAudioBooks.containsKey(book.getId())) {
						// The position of a vanished audio book is set to its first chapter, so
						// the book must have at least one chapter.
						book.setLastPosition(book.getChapterByOrder(0).getId(), 0);
						book.setStatus("deleted");
						getReader().deleteAudioBook(book);
						countChanged = 1;
						Log.d("eBookReader", "deleted book '" + book.getTitle() + "'");						
					}
				}				
			}			
			
			ArrayList<AudioBook> audiobooks = new ArrayList<AudioBook>();
					
			// New audio books also add to countNew, completing the total the method returns.
			for (AudioBook book : responseAudioBooks.values()) {
				Log.i("eBookReader", "Audiobook id=" + book);
				AudioBook existingAudioBook = getReader().getAudioBook(book.getId());
				if (existingAudioBook == null) {
					if (!book.getStatus().equals("deleted")) {
						countNew++;
						audiobooks.add(book);
						getReader().addAudioBookIntoLibrary(book);
						book.saveCoverImage();
						countChanged = 1;
						continue;
					} else {
						continue;
					}
				} else {
					// The order window is copied before the deleted check, as in the other passes.
					existingAudioBook.setOrderFrom(book.getOrderFrom());
					existingAudioBook.setOrderTo(book.getOrderTo());
					if (book.getStatus().equals("deleted")) {
						existingAudioBook.setLastPosition(0, 0);
						existingAudioBook.setStatus(book.getStatus());
						getReader().deleteAudioBook(existingAudioBook);
						countChanged = 1;
						continue;
					}
					if (book.getPreviewUrl() != null && !book.getPreviewUrl().equals(existingAudioBook.getPreviewUrl())) {
						existingAudioBook.setPreviewUrl(book.getPreviewUrl());
						existingAudioBook.saveCoverImage();
						countChanged = 1;
					}
					if (book.getIsSample() != null && book.getIsSample().equals("yes") && !existingAudioBook.getIsSample().equals("yes") && existingAudioBook.getType() == AudioBook.AudioBookTypes.LOCAL) {
						existingAudioBook.setStatus(book.getStatus());
						getReader().deleteAudioBook(existingAudioBook);
						getReader().addAudioBookIntoLibrary(book);
						countChanged = 1;
					}
					if (existingAudioBook.getIsSample() != null && !existingAudioBook.getIsSample().equals(book.getIsSample())) {
						if (book.getIsSample().equals("yes")) {
							// Becoming a sample rewinds to the first chapter at offset 0, which
							// again needs at least one chapter.
							existingAudioBook.setLastPosition(existingAudioBook.getChapterByOrder(0).getId(), 0);
						}						
						existingAudioBook.setIsSample(book.getIsSample());
						countChanged = 1;
					}					
					if (existingAudioBook.getName() != null && !existingAudioBook.getName().equals(book.getName())) {
						// The reply's name is compared, and the stored book is updated through
						// setTitle.
						existingAudioBook.setTitle(book.getName());
						countChanged = 1;
					}
					if (existingAudioBook.getOrderFrom() != null && !existingAudioBook.getOrderFrom().equals(book.getOrderFrom())) {
						existingAudioBook.setOrderFrom(book.getOrderFrom());
						countChanged = 1;
					}
					if (existingAudioBook.getOrderTo() != null && !existingAudioBook.getOrderTo().equals(book.getOrderTo())) {
						existingAudioBook.setOrderTo(book.getOrderTo());
						countChanged = 1;
					}
					if (existingAudioBook.getSpineSize() != book.getSpineSize()) {
						existingAudioBook.setSpineSize(book.getSpineSize());
						countChanged = 1;
					}
					if (existingAudioBook.getAuthors() != book.getAuthors()) {
						existingAudioBook.setAuthors(book.getAuthors());
						countChanged = 1;
					}
					if (existingAudioBook.getDuration() != book.getDuration()) {
						existingAudioBook.setDuration(book.getDuration());
						countChanged = 1;
					}					
				}
			}
						
			// Same notification and download rules as the other passes, for audio books.
			if (audiobooks.isEmpty() && countChanged == 1) {
				if (!automatic) showAudioBookNotification(4, "", "");
			}

			// Below four new audio books each gets its own notification; at four or more one
			// notification carries the count.
			if (audiobooks.size() < 4) {
				for (AudioBook book : audiobooks) {
					if (!automatic) {
						showAudioBookNotification(1, book.getName(), book.getId());
						
						if (!SharedPreferencesManager.autoDownloadContent(this)) continue;					
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK, new String[] {book.getId()});
						autoDownload.flags = 1;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			} else if (!automatic) {
				showAudioBookNotification(3, audiobooks.size() + "", null);
				
				if (SharedPreferencesManager.autoDownloadContent(this)) {
					for (AudioBook book : audiobooks) {
						Task autoDownload = new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK, new String[] {book.getId()});
						autoDownload.flags = 1;
						autoDownload.setShouldPersist(true);
						addNewTask(autoDownload);
					}
				}
			}

			Log.i("eBookReader", "audiobooks library after ("
					+ getReader().getAudioBookLibrary().size() + "):"
					+ getReader().getAudioBookLibrary());

			
			// The library is saved only when countChanged is 1, and the last update date moves
			// only when the reply supplies one. The last ping is always set to now and saved with
			// the state.
			try {
				if (countChanged == 1) {
					getReader().saveLibrary();
				}
				if (response.getLastUpdateDate() != null)
					getReader()
							.setLastUpdateDate(response.getLastUpdateDate());
								
				getReader().setLastPing(new Date());
				getReader().saveState();
			} catch (FileNotFoundException e) {
				Log.e("eBookReader","FileNotFoundException 4 " + Log.getStackTraceString(e),e);
			} catch (NoSuchAlgorithmException e) {
				Log.e("eBookReader","NoSuchAlgorithmException 5 " + Log.getStackTraceString(e),e);
			} catch (NoSuchPaddingException e) {
				Log.e("eBookReader","NoSuchPaddingException 6 " + Log.getStackTraceString(e),e);
			} catch (InvalidKeyException e) {
				Log.e("eBookReader","InvalidKeyException 7 " + Log.getStackTraceString(e),e);
			} catch (IOException e) {
				Log.e("eBookReader","IOException 8 " + Log.getStackTraceString(e),e);
			}
			// Sum over the three passes: 2 new e-books, 1 image book and no audio books return 3.
			return countNew;			
		} else {
			if (response != null) {
				// Compared case-insensitively. On this refusal, the last ping is set to a fixed
				// moment in the past and the fault message is stored as the account status, before
				// the exception below is thrown.
				if ("ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
					getReader().setLastPing(new GregorianCalendar(1970, 0, 1, 10, 0, 0).getTime());
					getReader().setAccountStatus(response.getFaultMessage());
				}
				
				Log.e("eBookReader", "faultCode:" + response.getFaultCode());
				Log.e("eBookReader", "faultString:" + response.getFaultString());
				Log.e("eBookReader", "faultcode:" + response.getFaultcode());
				Log.e("eBookReader", "faultmsg:" + response.getFaultMessage());
				Log.e("eBookReader", "status:" + response.getStatus());
			} else {
				Log.e("eBookReader", "fatal error updateService response is null");
			}
			// The exception carries the reply, which is null when no reply came back.
			throw new EShopApiException("updateBookListException",null, response);
		}

	}

}
