/*
 * Declares a shareable resource with a settable share id and date added, user data, and an
 * identity check against another resource.
 */
package sk.dordaro.android.eBookReader.ebook;

public interface UserSharesResourceInterface
{
    public Integer getShareId();

    public void setShareId(Integer shareId);

    public String getShareResourceUserData();

    public long getDateAdded();

    public void setDateAdded(long dateAdded);

    public boolean identicalToShareResource(UserSharesResourceInterface resource);
}
