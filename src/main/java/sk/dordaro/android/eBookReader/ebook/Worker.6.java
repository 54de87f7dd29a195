/*
 * Reconciles one book's bookmarks, highlights and last reading position with a remote share
 * service. It pulls the server's shares first, drops local items the server no longer knows about
 * and adds server items missing locally. It then sends one batch of set/unset requests for new and
 * locally deleted items and for a newer last position. Each reply is matched back to its item by
 * walking the local lists again in the same order. A local item's share id carries its state: null
 * means not yet uploaded, a positive id means synced, and a negative id means marked for removal.
 */
package sk.dordaro.android.eBookReader.ebook;
import android.app.Service;
import android.util.Log;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.eshopApi.GetUserShareService;
import sk.dordaro.android.eBookReader.eshopApi.SetUserShareService;

public class Worker extends Service {
	
	/**
	 * args[0] is the book key passed to the reader lookup for the chosen type. Every failure path
	 * either returns early or only logs; callers get no result, and only a run that reaches the
	 * end marks the book as synced.
	 */
	private void syncBookToCloud(Task task, String[] args, AbstractBook.AbstractBookType bookType){
		// A user id of -1 stands for an anonymous user, who has no cloud shares to sync.
		if(Reader.getInstance().getUserId() == -1){
			Log.i("eBookReader", "Sync book called for anonymous user");
			return;
		}
		Log.d("eBookReader", "Should perform sync book to cloud");
		int contentId = 0;
		GetUserShareService.ContentType contentType = null;
		
		Reader reader = getReader();
			
		AbstractBook book = null; 
		// Chooses both the local book and the matching service content type; an IMAGEBOOK is sent
		// as EPRESS.
		switch(bookType){
		case EBOOK:
			book = reader.getEBook(args[0]);
			contentType = GetUserShareService.ContentType.EBOOK;
			break;
		case IMAGEBOOK:
			book = reader.getImageBook(args[0]);
			contentType = GetUserShareService.ContentType.EPRESS;
			break;
		case AUDIOBOOK:
			book = reader.getAudioBook(args[0]);
			contentType = GetUserShareService.ContentType.AUDIOBOOK;
		}
		if(book == null){
			Log.d("eBookReader", "Sync book error, book is null");
			return;
		}
		// The outer try catches failures from loading the book; the inner try catches failures
		// from the two network calls.
		try{
			//make sure that book is available for use
			if(!book.available){
				// The availability flag is checked again after load() because load can finish
				// without making the book usable.
				book.load();
				if(!book.available){
					Log.d("eBookReader", "Sync book error, cannot load book");
					return;
				}
			}
			
			try{
				// The server keys shares by a numeric content id, so a book whose id is not a
				// positive integer is skipped silently.
				contentId = Integer.valueOf(book.getId());
			}catch(Exception e){
				return;
			}
			
			if(contentId<=0) return;
			
			GetUserShareService getuserShares;
			try{
				Log.d("eBookReader", "Sync to cloud - Book not synced "+contentType.toString()+" "+book.getId()+" "+book.getName());
				getuserShares = new GetUserShareService(reader.getUserId(), reader.getDeviceId(), Integer.valueOf(book.getId()), contentType);
				getuserShares.execute();
				Log.d("eBookReader", "Sync to cloud - getusershare1 ok");
				GetUserShareService.GetUserSharesResponse res = getuserShares.getResponse();
				UserSharesResourceInterface serverLastPosition = null;
				// A null or fault reply skips all merging from the server, but local changes are
				// still uploaded below.
				if (res != null && !res.isFault()) {
				    // Remove server deleted items from local ----------------------------------*
					List<GetUserShareService.GetUserSharesResponse.Share> shares = res.getShareList();
					List<UserSharesResourceInterface> removeUserSharesResource = new ArrayList<UserSharesResourceInterface>();
					for(UserSharesResourceInterface r:book.getUserShareableBookmark()){
						Log.d("eBookReader", "Sync to cloud - Checking bookmarkID for removal "+r.getShareId()+" "+r.getDateAdded());
						// Only items that already have a share id are checked. New items (null id)
						// stay local, and items marked for removal (negative id) never equal a
						// server id here, so both are kept.
						if(r.getShareId() != null && r.getShareId() > 0){
							boolean found = false;
							for(GetUserShareService.GetUserSharesResponse.Share s:shares){
								if(s.contentId == Integer.valueOf(book.getId()) && s.shareId == r.getShareId()){
									found = true;
									break;
								}
							}
							if(!found){
								//Delete
								Log.d("eBookReader", "Sync to cloud - Removing bookmark "+r.getShareId()+":"+r.getShareResourceUserData());
								removeUserSharesResource.add(r);
							}
						}
						
					}
					// Removal happens after the loop so the list being iterated is not changed
					// during the walk.
					book.removeUserShareableBookmarks(removeUserSharesResource);
					
					removeUserSharesResource = new ArrayList<UserSharesResourceInterface>();
					for(UserSharesResourceInterface r:book.getUserShareableHighlights()){
						
						Log.d("eBookReader", "Sync to cloud - Checking highlightID for removal "+r.getShareId()+" "+r.getDateAdded());
						if(r.getShareId() != null && r.getShareId() > 0){
							boolean found = false;
							for(GetUserShareService.GetUserSharesResponse.Share s:shares){
								if(s.contentId == Integer.valueOf(book.getId()) && s.shareId == r.getShareId()){
									found = true;
									break;
								}
							}
							if(!found){
								//Delete
								Log.d("eBookReader", "Sync to cloud - Removing highlight "+r.getShareId()+":"+r.getShareResourceUserData());
								removeUserSharesResource.add(r);
							}
						}
						
					}
					book.removeUserShareableHighlights(removeUserSharesResource);
					// Add missing stuff to local ----------------------------------*
					for(GetUserShareService.GetUserSharesResponse.Share s:shares){
						// The reply can hold shares for other content; only this book's shares are
						// merged.
						if(s.contentId != Integer.valueOf(book.getId())) continue;
						switch(s.shareType){
						// Share type 1 is the last position, 2 a bookmark and 3 a highlight; the
						// same codes are used in the upload requests below.
						case 1:
							//Last position update if needed
							Log.d("eBookReader", "Sync to cloud - Last position server date "+s.updated);
							String ud = s.userData;
							switch(bookType){
							case EBOOK:
								serverLastPosition = EBookBookmark.createInstanceFromUserData(ud);
								break;
							case IMAGEBOOK:
								serverLastPosition = ImageBookBookmark.createInstanceFromUserData(ud);
								break;
							case AUDIOBOOK:
								serverLastPosition = AudioBookBookmark.createInstanceFromUserData(ud);
							}
							// The server's update time becomes the date used later to decide which
							// last position is newer.
							if(serverLastPosition != null){
								serverLastPosition.setShareId(s.shareId);
								serverLastPosition.setDateAdded(s.updated);
							}
							// For an EBook position, the global position is recomputed from this
							// book's own layout rather than taken from the stored data.
							if(serverLastPosition instanceof EBookBookmark){
								((EBookBookmark) serverLastPosition).setGlobalPosition(book.getPosition((EBookBookmark) serverLastPosition).getGlobalPosition());
							}
							
							break;
						case 2:
							Log.d("eBookReader", "Sync to cloud - Checking server shareId for bookmark addition "+s.shareId+" "+s.updated);
							boolean localExists = false;
							for(UserSharesResourceInterface b:book.getUserShareableBookmark()){
								// Math.abs makes a locally deleted bookmark, for example id -42,
								// match server share 42. This way it is not added back before its
								// unset request is sent.
								if(b.getShareId() != null && Math.abs(b.getShareId()) == s.shareId){
									localExists = true;
									break;
								}
							}
							if(!localExists){
								String u = s.userData;
								UserSharesResourceInterface b = null;
								switch(bookType){
								case EBOOK:
									b = EBookBookmark.createInstanceFromUserData(u);
									break;
								case IMAGEBOOK:
									b = ImageBookBookmark.createInstanceFromUserData(u);
									break;
								case AUDIOBOOK:
									b = AudioBookBookmark.createInstanceFromUserData(u);
								}
								
								// createInstanceFromUserData is not null-checked here, unlike the
								// highlight branch.
								b.setShareId(s.shareId);
								b.setDateAdded(s.updated);
								if(b instanceof EBookBookmark){
									float old = ((EBookBookmark) b).getGlobalPosition();
									AbstractBook.EBookPosition x = book.getPosition((EBookBookmark) b);
									((EBookBookmark) b).setGlobalPosition(x.getGlobalPosition());
									Log.d("Page test", "Recalculate bookmark global position from:"+old+" to:"+((EBookBookmark) b).getGlobalPosition());
								}
								book.addUserShareableBookmark(b);
							}
							break;
						case 3:
							Log.d("eBookReader", "Sync to cloud - Checking server shareId for highlight addition "+s.shareId+" "+s.updated);
							localExists = false;
							for(UserSharesResourceInterface b:book.getUserShareableHighlights()){
								if(b.getShareId() != null && Math.abs(b.getShareId()) == s.shareId){
									localExists = true;
									break;
								}
							}
							if(!localExists){
								Log.d("eBookReader", "Sync to cloud - adding highlight to local "+Integer.valueOf(s.shareId));
								EBookHighlight b = null;
								b = EBookHighlight.createInstanceFromUserData(s.userData);
								// Highlights whose user data cannot be parsed into an
								// EBookHighlight are skipped.
								if(b != null){
									b.setShareId(s.shareId);
									b.setDateAdded(s.updated);
									book.addUserShareableHighlight(b);
								}
								
							}
							break;
						}
					}
				}
				
				// Requests are added in a fixed order: bookmarks, then highlights, then the last
				// position. The reply loop below relies on this order to match responses by index.
				List<SetUserShareService.SetUserSharesShareRequest> setShares = new ArrayList<SetUserShareService.SetUserSharesShareRequest>();
				//bookmarks
				for(UserSharesResourceInterface r:book.getUserShareableBookmark()){
					// A null id means the item was never uploaded, so it is sent with share id 0
					// and type 2. A negative id is negated back to the server id for an unset.
					if(r.getShareId() == null){
						//add to cloud
						String su = r.getShareResourceUserData();
						setShares.add(new SetUserShareService.SetUserSharesShareRequest(
								SetUserShareService.SetUserSharesShareRequest.OPERATION.set, 
								0, 
								Integer.valueOf(book.getId()), 
								2, 
								su,
								contentType));
						Log.d("eBookReader", "Sync to cloud - Adding bookmark to cloud "+su);
					}else if(r.getShareId() < 0){
						//remove from cloud
						setShares.add(new SetUserShareService.SetUserSharesShareRequest(
								SetUserShareService.SetUserSharesShareRequest.OPERATION.unset, 
								(r.getShareId()*-1), 
								0, 
								0, 
								null,
								contentType));
						Log.d("eBookReader", "Sync to cloud - Removing bookmark from cloud "+r.getShareId()+":"+r.getShareResourceUserData());
					}
				}
				
				//highlights
				for(UserSharesResourceInterface r:book.getUserShareableHighlights()){
					// Same rules as for bookmarks, but with share type 3.
					if(r.getShareId() == null){
						//add to cloud
						String su = r.getShareResourceUserData();
						setShares.add(new SetUserShareService.SetUserSharesShareRequest(
								SetUserShareService.SetUserSharesShareRequest.OPERATION.set, 
								0, 
								Integer.valueOf(book.getId()), 
								3, 
								su,
								contentType));
						Log.d("eBookReader", "Sync to cloud - Adding highlight to cloud "+su);
					}else if(r.getShareId() < 0){
						//remove from cloud
						setShares.add(new SetUserShareService.SetUserSharesShareRequest(
								SetUserShareService.SetUserSharesShareRequest.OPERATION.unset, 
								(r.getShareId()*-1), 
								0, 
								3, 
								null,
								contentType));
						Log.d("eBookReader", "Sync to cloud - Removing highlight from cloud "+r.getShareId()+":"+r.getShareResourceUserData());
					}
				}
				
				//Last position
				UserSharesResourceInterface localLastPosition = null;
				// The last position is read through a type-specific getter; audio books need a
				// cast to AudioBook.
				if(book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK){
					localLastPosition = book.getLastPositionImageBook();
				}else if (book.getBookType() == AbstractBook.AbstractBookType.AUDIOBOOK) {
					localLastPosition = ((AudioBook) book).getLastPositionAudioBook();
				}else{
					localLastPosition = book.getLastPosition();
				}
				
				if(localLastPosition != null){
					Log.d("eBookReader", "Sync to cloud - Local last position "+localLastPosition.getDateAdded()+" "+localLastPosition.getShareResourceUserData());
				}
				if(serverLastPosition != null){
					Log.d("eBookReader", "Sync to cloud - Server last position "+serverLastPosition.getDateAdded()+" "+serverLastPosition.getShareResourceUserData());
				}
				
				// Dates are compared as numbers. For example, with server 1000 and local 2000, the
				// old server entry is unset and the local one is set with share id -1. With equal
				// dates, nothing is sent.
				if(localLastPosition != null){
					//TODO maybe add some accuracy to compare date ?
					if(serverLastPosition == null || serverLastPosition.getDateAdded() < localLastPosition.getDateAdded() ){
						//change/add last val
						if(serverLastPosition != null){
							setShares.add(new SetUserShareService.SetUserSharesShareRequest(
									SetUserShareService.SetUserSharesShareRequest.OPERATION.unset, 
									serverLastPosition.getShareId(), 
									Integer.valueOf(book.getId()), 
									1, 
									null,
									contentType));
						}
						String su = localLastPosition.getShareResourceUserData();
						setShares.add(new SetUserShareService.SetUserSharesShareRequest(
								SetUserShareService.SetUserSharesShareRequest.OPERATION.set, 
								-1, 
								Integer.valueOf(book.getId()), 
								1, 
								su,
								contentType));
						Log.d("eBookReader", "Sync to cloud - Adding last position to cloud "+su);
					}
				}
				
				// An empty batch skips the service call but still marks the book as synced below.
				if(!setShares.isEmpty()){
					SetUserShareService setuserShares = new SetUserShareService(reader.getUserId(),  reader.getDeviceId(), setShares);
					setuserShares.execute();
					SetUserShareService.SerUserSharesResponse resp = setuserShares.getResponse();
					if (resp != null && !resp.isFault()) {
						List<UserSharesResourceInterface> removedBookmarks = new ArrayList<UserSharesResourceInterface>();
						List<UserSharesResourceInterface> removedHighlights = new ArrayList<UserSharesResourceInterface>();
						// idx moves forward only for items that produced a request, and in the
						// same order as they were built, so responses.get(idx) lines up with the
						// item's own request. This holds only if the bookmark and highlight lists
						// are unchanged between the two passes.
						int idx = 0;
						List<SetUserShareService.SetUserSharesShareItem> responses = resp.getOperationResponses();
						
						//bookmarks
						for(UserSharesResourceInterface r:book.getUserShareableBookmark()){
							// On success, the new item takes the id assigned by the server. On
							// failure, its id stays null so the next sync sends it again.
							if(r.getShareId() == null){
								if(responses.get(idx).getStatus() == 0){
									r.setShareId(responses.get(idx).getShareid());
									Log.d("eBookReader", "Sync to cloud - Adding bookmark to cloud -> added "+r.getShareId()+":"+r.getShareResourceUserData());
								}else{
									Log.d("eBookReader", "Sync to cloud - ERROR Adding bookmark to cloud -> added "+r.getShareId()+":"+r.getShareResourceUserData());
								}
								// For a bookmark marked for removal, the branch below drops it
								// locally whatever its status. For a highlight, a failed unset
								// keeps it so the next sync can retry.
								idx++;
							}else if(r.getShareId() < 0){
								//remove from cloud
								if(responses.get(idx).getStatus() == 0){
									removedBookmarks.add(r);
									Log.d("eBookReader", "Sync to cloud - Removing bookmark from cloud -> removed "+r.getShareId()+":"+r.getShareResourceUserData());
								}else{
									//fail to delete remove from local
									removedBookmarks.add(r);
									Log.d("eBookReader", "Sync to cloud - ERROR Removing bookmark from cloud -> removed "+r.getShareId()+":"+r.getShareResourceUserData());
								}
								idx++;
							}
						}
						
						//highlights
						for(UserSharesResourceInterface r:book.getUserShareableHighlights()){
							if(r.getShareId() == null){
								//add to cloud
								if(responses.get(idx).getStatus() == 0){
									r.setShareId(responses.get(idx).getShareid());
									Log.d("eBookReader", "Sync to cloud - Adding highlight to cloud -> added "+r.getShareId()+":"+r.getShareResourceUserData());
								}else{
									Log.d("eBookReader", "Sync to cloud - ERROR Adding highlight to cloud -> added "+r.getShareId()+":"+r.getShareResourceUserData());
								}
								idx++;
							}else if(r.getShareId() < 0){
								//remove from cloud
								if(responses.get(idx).getStatus() == 0){
									removedHighlights.add(r);
									Log.d("eBookReader", "Sync to cloud - Removing highlight from cloud -> removed "+r.getShareId()+":"+r.getShareResourceUserData());
								}else{
									Log.d("eBookReader", "Sync to cloud - ERROR Removing highlight from cloud -> removed "+r.getShareId()+":"+r.getShareResourceUserData());
								}
								idx++;
							}
						}
						
						//remove locally
						book.removeUserShareableBookmarks(removedBookmarks);
						// Local removal happens only after both loops, so the walk that uses idx
						// sees the same lists as the request builder.
						book.removeUserShareableHighlights(removedHighlights);
					} else {
						// A failed batch leaves every local id unchanged, so pending adds and
						// removals are sent again on the next sync.
						if(resp == null){
							Log.d("eBookReader", "Sync to cloud - Error communicating with service, no msg");
						}else{
							Log.d("eBookReader", "Sync to cloud - Error communicating with service: ");
							Log.e("eBookReader", "Sync to cloud - faultCode:" + resp.getFaultCode());
							Log.e("eBookReader", "Sync to cloud - faultString:" + resp.getFaultString());
							Log.e("eBookReader", "Sync to cloud - faultcode:" + resp.getFaultcode());
							Log.e("eBookReader", "Sync to cloud - faultmsg:" + resp.getFaultMessage());
							Log.e("eBookReader", "Sync to cloud - status:" + resp.getStatus());
						}
					}
				}

				// Reached after a fetch fault or an upload fault as well, because those cases only
				// log. The state is saved and annouce is then called with code 5 and the book id.
				book.setSynced_to_cloud(true);
				book.saveBookState();
				annouce(5, book.getId(), null);
				
			} catch (IOException e) {
				// A connection error returns before the book is marked as synced or saved.
				Log.d("eBookReader", "Sync to cloud stopped - error connecting !");
				return;
			} catch (SAXException e) {
				// Parser errors are only printed, and they also skip marking the book as synced.
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			}catch (EPubParseException e) {
				// Thrown when loading the book fails; nothing is synced in that case.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		
	}
	
}
