/*
 * Feeds an Android expandable list of image books. The inner ImageBookList turns the given books
 * and groups into an ordered list of GroupItem rows, which are either separator headers or book
 * groups, and the adapter draws each row as a view. Construction sorts copies of the inputs,
 * builds rows, drops books by filter and search text, removes empty groups and stranded
 * separators, then numbers the rows by position. A group holding a single book is drawn as an
 * ordinary book row and reports no children, while a larger group shows a summary and expands into
 * child book rows. Group and child views read the same GroupItem state, and getGroupBook re-sorts
 * a group's books every time it is called.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookGroup;
import sk.dordaro.android.eBookReader.util.ImageBookGroupNameComparator;
import sk.dordaro.android.eBookReader.util.ImageBookGroupOrderFromComparator;
import sk.dordaro.android.eBookReader.util.ImageBookGroupPeriodicityComparator;
import sk.dordaro.android.eBookReader.util.ImageBookValidFromComparator;
import sk.dordaro.android.eBookReader.util.StringUtil;

import unnamed.TextHelper;

public class ImageBookListAdapter extends BaseExpandableListAdapter {


    /**
     * Layout inflated for every book row, whether a child row or a single-book group row; the
     * seven-argument constructor replaces it.
     */
    public int itemResId = R.layout.image_book_list_item;
    public int groupResId = R.layout.group_list_item;
    public int itemSeparatorResId = R.layout.book_list_separator;
    /**
     * Parses each book's validFrom text: the pattern wants a literal T, then seconds, a literal
     * .000 and an RFC 822 zone offset such as +0100. Text that does not match makes the row show
     * the raw string instead.
     */
    public SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000Z");
    /**
     * Day-first date printed on the second line of book rows and group summaries.
     */
    public SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
    public Context context;
    public LayoutInflater inflater;


    /**
     * Ordered rows behind every adapter position; updateItems replaces the whole object rather
     * than changing it.
     */
    public ImageBookList imageBookList;

    /**
     * Builds the model through the six-argument constructor, then swaps in another layout for book
     * rows.
     */
    public ImageBookListAdapter(Context context, int filterType, int orderBy,
                                String searchPattern, List<ImageBook> books, List<ImageBookGroup> groups, int itemResId) {
        this(context, filterType, orderBy, searchPattern, books, groups);
        this.itemResId = itemResId;
    }

    public static final String LOGTAG = "eBookReader";

    /**
     * Chooses one of three plural strings by count: exactly 1, 2 through 4, or 5 and more. The
     * cast truncates, so 4.9 pages reads as 4 with the two-to-four form, and anything below 1,
     * such as 0.5, gives an empty string.
     */
    private String formatNumberOfPages(float pages) {
        String res = "";
        int pageCount = (int) pages;
        if (pageCount < 1) {
            res = "";
        } else if (pageCount == 1) {
            res = pageCount + " " + context.getResources().getString(R.string.one_page);
        } else if (pageCount >= 2 && pageCount <= 4) {
            res = pageCount + " " + context.getResources().getString(R.string.two_three_four_pages);
        } else {
            res = pageCount + " " + context.getResources().getString(R.string.five_pages);
        }
        return res;
    }

    /**
     * Builds the pages-and-size line: bytes divided by 1048576 give mebibytes, formatted with at
     * least two integer and exactly two fraction digits, so 3670016 bytes reads 03.50 MB where the
     * locale uses a dot. An empty page text leaves only the size; otherwise the page text and ", "
     * come first.
     */
    private String getDescriptionLine(ImageBook book){
        String pages = formatNumberOfPages(book.getSpineSize());
        float size = ((float) book.getFileSize()) / 1048576;
        return (TextHelper.startBuilder(("".equals(pages)) ? pages : TextHelper.concatStrings(pages, ", "))
                .append(MessageFormat.format("{0,number,00.00} MB", size))).toString();
    }

    /**
     * Count label for a group summary, using the same 1, 2 to 4 and other split as the page text.
     * A null group counts as 0, and 0, like every count outside 1 to 4, takes the five-or-more
     * form.
     */
    private String getNumberOfMagazinesForGroup(GroupItem group) {
        String res = "";
        int numberOfmagazines = (group == null) ? 0 : group.getBooksCount();
        if (numberOfmagazines == 1) {
            res = numberOfmagazines + " " + context.getResources().getString(R.string.one_number);
        } else if (numberOfmagazines >= 2 && numberOfmagazines <= 4) {
            res = numberOfmagazines + " " + context.getResources().getString(R.string.two_three_four_numbers);
        } else {
            res = numberOfmagazines + " " + context.getResources().getString(R.string.five_numbers);
        }
        return res;
    }

    /**
     * Reading progress handed to getStatusImgResId, which multiplies it by 100 and maps only 0 to
     * 100, so a value between 0 and 1 is expected. Image books use the last page index divided by
     * the spine size, other book types use their stored global position, and a null book gives 0.
     */
    private float getReadedPercenatage(AbstractBook book) {
        if (book == null) {
            return 0.0f;
        }

        float percenatage = 0.0f;
        if ((book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK)) {
            percenatage = book.getLastPositionImageBook().getPageIndex() / book.getSpineSize();
        } else {
            percenatage = book.getPosition().getGlobalPosition();
        }

        return percenatage;
    }

    /**
     * Converts DIP to PX
     */
    public int dipToPx(float dip) {
        // Converts with the display density of the stored context, so 10 dip on a density of 2.0
        // gives 20 px; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Maps a fraction to one of 21 progress icons in steps of 5 percent. The percent is floored,
     * lowered to a multiple of 5, and raised by 5 when the exact percent lies more than 2.5 above
     * that multiple. For 0.4375, 43.75 floors to 43, the remainder 3.75 lowers it to 40, and 3.75
     * > 2.5 gives 45. For 0.875 the excess is exactly 2.5, so the result stays 85.
     */
    public int getStatusImgResId(float readedPercenatage) {
        float percentage = readedPercenatage * 100;
        int percentageFloor = (int) Math.floor(percentage);
        float remainder = percentage % 5;
        // round to the nearest multiple of 5
        percentageFloor = (int) (percentageFloor - Math.floor(remainder));
        if ((percentage - percentageFloor) > 2.5) {
            percentageFloor += 5;
        }
        switch (percentageFloor) {
            case 0:
                return R.drawable.press_icon_book_status_00;
            case 5:
                return R.drawable.press_icon_book_status_05;
            case 10:
                return R.drawable.press_icon_book_status_10;
            case 15:
                return R.drawable.press_icon_book_status_15;
            case 20:
                return R.drawable.press_icon_book_status_20;
            case 25:
                return R.drawable.press_icon_book_status_25;
            case 30:
                return R.drawable.press_icon_book_status_30;
            case 35:
                return R.drawable.press_icon_book_status_35;
            case 40:
                return R.drawable.press_icon_book_status_40;
            case 45:
                return R.drawable.press_icon_book_status_45;
            case 50:
                return R.drawable.press_icon_book_status_50;
            case 55:
                return R.drawable.press_icon_book_status_55;
            case 60:
                return R.drawable.press_icon_book_status_60;
            case 65:
                return R.drawable.press_icon_book_status_65;
            case 70:
                return R.drawable.press_icon_book_status_70;
            case 75:
                return R.drawable.press_icon_book_status_75;
            case 80:
                return R.drawable.press_icon_book_status_80;
            case 85:
                return R.drawable.press_icon_book_status_85;
            case 90:
                return R.drawable.press_icon_book_status_90;
            case 95:
                return R.drawable.press_icon_book_status_95;
            case 100:
                return R.drawable.press_icon_book_status_100;
            // Reached for negative input or input above 1, which lands outside 0 to 100 and gets
            // the empty-progress icon.
            default:
                return R.drawable.press_icon_book_status_00;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Goes through getGroupBook, so fetching a child also re-sorts that group's books.
        return imageBookList.getGroupBook(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and repeat across groups; hasStableIds returns false alongside
        // this.
        return childPosition;
    }

    /**
     * Binds one book row under an expanded group. Only groups with two or more books reach here,
     * because getChildrenCount reports 0 for single-book groups.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ImageBook bookItem = imageBookList.getGroupBook(groupPosition, childPosition);
        boolean isDowndloading = false;
        // A book that is not downloading has its downloaded size reset to 0 on the model object
        // itself, not only in the view.
        if (bookItem.getType() == ImageBook.ImageBookTypes.DOWNLOADING) {
            isDowndloading = true;
        } else {
            bookItem.setSizeDownloaded(0.0f);
        }

        View v = null;
        v = convertView;
        // convertView is reused when offered, so every widget below is set on each call, including
        // hiding the addon badge and the corner image; skipping one would leave the previous
        // book's state on a recycled row.
        if (v == null) {
            v = inflater.inflate(itemResId, null);
        }
        // Raw pixels, not dip: a left padding of 35 indents child rows under their group.
        v.setPadding(35, 5, 5, 5);

        ImageView cover = (ImageView) v.findViewById(R.id.image_book_item_cover_image);
        ImageView cornerImage = (ImageView) v.findViewById(R.id.image_book_top_corner_image);
        TextView name = (TextView) v.findViewById(R.id.book_item_name);
        TextView description = (TextView) v.findViewById(R.id.book_item_author);
        ImageView statusImage = (ImageView) v.findViewById(R.id.book_item_status_image);
        View addonsImage = (View) v.findViewById(R.id.image_book_item_addons_image);

        // The addon badge shows only when the addon version is exactly the string "1".
        if ("1".equals(bookItem.getAddonVersion())) {
            addonsImage.setVisibility(View.VISIBLE);
        } else {
            addonsImage.setVisibility(View.GONE);
        }

        Bitmap coverBitmap = bookItem.getCoverImageBitmap();
        if (coverBitmap != null) {
            cover.setImageBitmap(coverBitmap);
        } else {
            cover.setImageResource(R.drawable.default_cover);
        }

        if (coverBitmap != null) {
            // The cover is scaled to a width of 55 and the corner badge is pushed down by 80 minus
            // the scaled height, converted from dip. A 110x140 bitmap gives scale 0.5, height 70
            // and a top padding of 10 dip; a scaled height above 80 gives negative padding.
            float scale = 55.0f / (float) coverBitmap.getWidth();
            int scaledHeight = (int) (scale * coverBitmap.getHeight());
            // Only the five listed corner values are handled; any other value leaves the badge as
            // the previous binding left it.
            switch (bookItem.getTopRightCorner()) {
                case NONE:
                    cornerImage.setVisibility(View.GONE);
                    break;
                case ACTION:
                    cornerImage.setVisibility(View.VISIBLE);
                    cornerImage.setPadding(cornerImage.getPaddingLeft(), dipToPx(80 - scaledHeight),
                            cornerImage.getPaddingRight(), cornerImage.getPaddingBottom());
                    cornerImage.setImageResource(R.drawable.press_icon_promotion);
                    break;
                case NEW:
                    cornerImage.setVisibility(View.VISIBLE);
                    cornerImage.setPadding(cornerImage.getPaddingLeft(), dipToPx(80 - scaledHeight),
                            cornerImage.getPaddingRight(), cornerImage.getPaddingBottom());
                    cornerImage.setImageResource(R.drawable.press_icon_new);
                    break;
                case TOP:
                    cornerImage.setVisibility(View.VISIBLE);
                    cornerImage.setPadding(cornerImage.getPaddingLeft(), dipToPx(80 - scaledHeight),
                            cornerImage.getPaddingRight(), cornerImage.getPaddingBottom());
                    cornerImage.setImageResource(R.drawable.press_icon_top);
                    break;
                case DISCOUNT:
                    cornerImage.setVisibility(View.VISIBLE);
                    cornerImage.setPadding(cornerImage.getPaddingLeft(), dipToPx(80 - scaledHeight),
                            cornerImage.getPaddingRight(), cornerImage.getPaddingBottom());
                    cornerImage.setImageResource(R.drawable.press_icon_discount);
                    break;
            }
        } else {
            cornerImage.setVisibility(View.GONE);
        }

        // Order matters: a LOCAL_PREVIEW that is not a sample is caught here and shown with the
        // server icon, and only the remaining previews fall through to the local branch.
        // getIsSample is read only for previews, and must not be null for them.
        if ((bookItem.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW) && !bookItem.getIsSample().equals("yes")) {
            statusImage.setImageResource(R.drawable.press_icon_book_status_server);
            statusImage.clearAnimation();
        } else if ((bookItem.getType() == ImageBook.ImageBookTypes.LOCAL) ||
                (bookItem.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW)) {
                // With a last-access date the icon shows a progress step; without one it shows the
                // plain local icon.
                if (bookItem.getLastAccessDate() != null) {
                    statusImage.setImageResource(getStatusImgResId(getReadedPercenatage(bookItem)));
                } else {
                    statusImage.setImageResource(R.drawable.press_icon_book_status_local);
                }
                statusImage.clearAnimation();
        } else if (bookItem.getType() == ImageBook.ImageBookTypes.SERVER) {

            statusImage.setImageResource(R.drawable.press_icon_book_status_server);
            statusImage.clearAnimation();
        } else if (bookItem.getType() == ImageBook.ImageBookTypes.DOWNLOADING) {
            statusImage.setImageResource(R.drawable.press_icon_book_status_downloading);
            // Fades the downloading icon from opaque to transparent over 500 ms and back,
            // repeating without end, until a later binding of this view calls clearAnimation.
            Animation buttonPressAnimation = new AlphaAnimation(1.0f, 0.0f);
            buttonPressAnimation.setDuration(500);
            buttonPressAnimation.setRepeatCount(Animation.INFINITE);
            buttonPressAnimation.setRepeatMode(Animation.REVERSE);
            statusImage.setAnimation(buttonPressAnimation);
        }
        name.setText(bookItem.getName());

        if (isDowndloading) {
            // A downloaded size of 100 or more shows the processing text; below that the size
            // becomes the first argument of the press_downloaded pattern.
            if (bookItem.getSizeDownloaded() >= 100.0f) {
                description.setText(R.string.press_processing);
            } else {
                description.setText(MessageFormat.format(v.getResources().getString(R.string.press_downloaded), bookItem.getSizeDownloaded()));
            }
        } else {

            StringBuilder bookInfo = new StringBuilder();
            // Second line: the reformatted validFrom date, or its raw text if parsing fails, then
            // a newline and the pages-and-size line. Without validFrom only the pages-and-size
            // line is shown.
            if (bookItem.getValidFrom() != null) {
                try {
                    Date date = inputFormat.parse(bookItem.getValidFrom());
                    bookInfo.append(format.format(date));
                } catch (ParseException e) {
                    Log.w(LOGTAG, e);
                    bookInfo.append(bookItem.getValidFrom());
                }
                bookInfo.append("\n");
            }
            bookInfo.append(getDescriptionLine(bookItem));
            description.setText(bookInfo);
        }

        return v;
    }

    /**
     * A group with exactly one book reports no children, since getGroupView already draws that
     * book as the group row itself. Separators hold no books and report 0.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int items = imageBookList.getGroupBooksCount(groupPosition);
        if (items == 1) {
            items = 0;
        }
        return items;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Looks the row up by id; ImageBookList sets ids equal to list positions, so this returns
        // the row at that position.
        return imageBookList.getGroup(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return imageBookList.getGroupsCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Draws one of three row kinds: a separator header, a single-book group drawn like a child row
     * with its separation line shown, or a summary of a larger group. A new view is inflated on
     * every call and convertView is ignored, so the addon badge, which this method only ever makes
     * visible, starts from the layout's own state each time.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = null;
        GroupItem currentGroup = imageBookList.getGroup(groupPosition);
        if (currentGroup.isIsSeparator()) {
            v = inflater.inflate(itemSeparatorResId, null);
            TextView separatorTextView = (TextView) v.findViewById(R.id.book_item_separator);
            // Separator text is upper-cased only here; in name ordering it holds the raw first
            // letter of a group name.
            separatorTextView.setText(currentGroup.getSeparatorText().toUpperCase());
        } else {
            // This branch repeats the child-row binding of getChildView for the group's only book,
            // so a change to how book rows look has to be made in both places.
            if (currentGroup.getBooksCount() == 1) {
                // Fetching through getGroupBook re-sorts the group before taking index 0.
                ImageBook bookItem = imageBookList.getGroupBook(groupPosition, 0);
                boolean isDownloading = false;
                if (bookItem.getType() == ImageBook.ImageBookTypes.DOWNLOADING) {
                    isDownloading = true;
                } else {
                    bookItem.setSizeDownloaded(0.0f);
                }

                v = inflater.inflate(itemResId, null);
                View separationLine = (View) v.findViewById(R.id.separation_line);
                separationLine.setVisibility(View.VISIBLE);

                ImageView cover = (ImageView) v.findViewById(R.id.image_book_item_cover_image);
                ImageView cornerImage = (ImageView) v.findViewById(R.id.image_book_top_corner_image);
                TextView name = (TextView) v.findViewById(R.id.book_item_name);
                TextView description = (TextView) v.findViewById(R.id.book_item_author);
                ImageView statusImage = (ImageView) v.findViewById(R.id.book_item_status_image);
                View addonsImage = (View) v.findViewById(R.id.image_book_item_addons_image);

                if ("1".equals(bookItem.getAddonVersion())) {
                    addonsImage.setVisibility(View.VISIBLE);
                }

                Bitmap coverBitmap = bookItem.getCoverImageBitmap();
                if (coverBitmap != null) {
                    cover.setImageBitmap(coverBitmap);
                } else {
                    cover.setImageResource(R.drawable.default_cover);
                }

                if (coverBitmap != null) {
                    float scale = 55.0f / (float) coverBitmap.getWidth();
                    int scaledHeight = (int) (scale * coverBitmap.getHeight());
                    switch (bookItem.getTopRightCorner()) {
                        case NONE:
                            cornerImage.setVisibility(View.GONE);
                            break;
                        case ACTION:
                            cornerImage.setVisibility(View.VISIBLE);
                            cornerImage.setPadding(cornerImage.getPaddingLeft(), dipToPx(80 - scaledHeight),
                                    cornerImage.getPaddingRight(), cornerImage.getPaddingBottom());
                            cornerImage.setImageResource(R.drawable.press_icon_promotion);
                            break;
                        case NEW:
                            cornerImage.setVisibility(View.VISIBLE);
                            cornerImage.setPadding(cornerImage.getPaddingLeft(), dipToPx(80 - scaledHeight),
                                    cornerImage.getPaddingRight(), cornerImage.getPaddingBottom());
                            cornerImage.setImageResource(R.drawable.press_icon_new);
                            break;
                        case TOP:
                            cornerImage.setVisibility(View.VISIBLE);
                            cornerImage.setPadding(cornerImage.getPaddingLeft(), dipToPx(80 - scaledHeight),
                                    cornerImage.getPaddingRight(), cornerImage.getPaddingBottom());
                            cornerImage.setImageResource(R.drawable.press_icon_top);
                            break;
                        case DISCOUNT:
                            cornerImage.setVisibility(View.VISIBLE);
                            cornerImage.setPadding(cornerImage.getPaddingLeft(), dipToPx(80 - scaledHeight),
                                    cornerImage.getPaddingRight(), cornerImage.getPaddingBottom());
                            cornerImage.setImageResource(R.drawable.press_icon_discount);
                            break;
                    }
                } else {
                    cornerImage.setVisibility(View.GONE);
                }

                if ((bookItem.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW) && !bookItem.getIsSample().equals("yes")){
                    statusImage.setImageResource(R.drawable.press_icon_book_status_server);
                    statusImage.clearAnimation();
                } else if ((bookItem.getType() == ImageBook.ImageBookTypes.LOCAL) ||
                        (bookItem.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW)) {
                        if (bookItem.getLastAccessDate() != null) {
                            statusImage.setImageResource(getStatusImgResId(getReadedPercenatage(bookItem)));
                        } else {
                            statusImage.setImageResource(R.drawable.press_icon_book_status_local);
                        }
                        statusImage.clearAnimation();
                } else if (bookItem.getType() == ImageBook.ImageBookTypes.SERVER) {

                    statusImage.setImageResource(R.drawable.press_icon_book_status_server);
                    statusImage.clearAnimation();
                } else if (bookItem.getType() == ImageBook.ImageBookTypes.DOWNLOADING) {
                    statusImage.setImageResource(R.drawable.press_icon_book_status_downloading);
                    Animation buttonPressAnimation = new AlphaAnimation(1.0f, 0.0f);
                    buttonPressAnimation.setDuration(500);
                    buttonPressAnimation.setRepeatCount(Animation.INFINITE);
                    buttonPressAnimation.setRepeatMode(Animation.REVERSE);
                    statusImage.setAnimation(buttonPressAnimation);
                }
                name.setText(bookItem.getName());

                if (isDownloading) {
                    if (bookItem.getSizeDownloaded() >= 100.0f) {
                        description.setText(R.string.press_processing);
                    } else {
                        description.setText(MessageFormat.format(v.getResources().getString(R.string.press_downloaded), bookItem.getSizeDownloaded()));
                    }
                } else {

                    StringBuilder bookInfo = new StringBuilder();
                    if (bookItem.getValidFrom() != null) {
                        try {
                            Date date = inputFormat.parse(bookItem.getValidFrom());
                            bookInfo.append(format.format(date));
                        } catch (ParseException e) {
                            Log.w(LOGTAG, e);
                            bookInfo.append(bookItem.getValidFrom());
                        }
                        bookInfo.append("\n");
                    }
                    bookInfo.append(getDescriptionLine(bookItem));
                    description.setText(bookInfo);
                }

                return v;
            } else {
                v = inflater.inflate(groupResId, null);

                ImageView cover = (ImageView) v.findViewById(R.id.book_item_cover_image);
                TextView name = (TextView) v.findViewById(R.id.book_item_name);
                TextView description = (TextView) v.findViewById(R.id.book_item_author);
                ImageView groupState = (ImageView) v.findViewById(R.id.book_item_status_image);
                View imageLayout = v.findViewById(R.id.image_book_group_image_layout);
                View addonsImage = (View) v.findViewById(R.id.image_book_item_addons_image);
                // Sorts the group's own list in place, so index 0 below is the first book by
                // ImageBookValidFromComparator. Groups reaching here hold at least two books,
                // because construction removes empty groups and single-book groups take the branch
                // above.
                Collections.sort(currentGroup.getBooks(), new ImageBookValidFromComparator());

                {
                    // the group shows the cover and date of its first book
                    ImageBook bookItem = currentGroup.getBooks().get(0);

                    Bitmap coverBitmap = bookItem.getCoverImageBitmap();
                    if (coverBitmap != null) {
                        cover.setImageBitmap(coverBitmap);
                    } else {
                        cover.setImageResource(R.drawable.default_cover);
                    }
                    // The title comes from the group rather than a book; a group created for a
                    // book with an unknown group id has only its id set.
                    name.setText(currentGroup.getGroup().getGroupName());

                    StringBuilder bookInfo = new StringBuilder();
                    if (bookItem.getValidFrom() != null) {
                        try {
                            Date date = inputFormat.parse(bookItem.getValidFrom());
                            bookInfo.append(format.format(date));
                        } catch (ParseException e) {
                            Log.w(LOGTAG, e);
                            bookInfo.append(bookItem.getValidFrom());
                        }
                        bookInfo.append("\n");
                    }
                    bookInfo.append(getNumberOfMagazinesForGroup(currentGroup));
                    description.setText(bookInfo);
                }

                // Expanded: the summary shrinks to the title with a minus icon and a light blue
                // background, rgb 227, 244, 251, while the books appear as child rows below.
                // Collapsed: cover, date and count show with a plus icon, and the addon badge
                // appears when any book in the group has addon version "1".
                if (isExpanded) {
                    description.setVisibility(View.GONE);
                    cover.setVisibility(View.GONE);
                    imageLayout.setVisibility(View.GONE);
                    groupState.setImageResource(R.drawable.icon_minus);

                    v.findViewById(R.id.group_item_layout).setBackgroundColor(Color.rgb(227, 244, 251));
                } else {
                    description.setVisibility(View.VISIBLE);
                    cover.setVisibility(View.VISIBLE);
                    if (currentGroup.hasAddonsBooks()) {
                        addonsImage.setVisibility(View.VISIBLE);
                    }
                    groupState.setImageResource(R.drawable.icon_plus);
                }
            }
        }

        return v;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which change whenever the model is rebuilt.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Rebuilds every row from the new criteria into a fresh ImageBookList; the filterType field
     * keeps the value given to the constructor.
     */
    public void updateItems(int filterType, int orderBy, String searchPattern, List<ImageBook> books, List<ImageBookGroup> groups) {
        imageBookList = new ImageBookList(filterType, orderBy, searchPattern, books, groups);
    }

    /**
     * Creates the inflater from the given context and builds the model right away; books and
     * groups must be non-null, since the ArrayList copies made in ImageBookList throw on null.
     */
    public ImageBookListAdapter(Context context, int filterType, int orderBy, String searchPattern,
                                List<ImageBook> books,
                                List<ImageBookGroup> groups) {
        inflater = LayoutInflater.from(context);
        imageBookList = new ImageBookList(filterType, orderBy, searchPattern, books, groups);
        this.filterType = filterType;
        this.context = context;
    }

    /**
     * One row of the list: either a separator carrying only header text, or a group holding its
     * ImageBookGroup and the books assigned to it. ImageBookList sets the id to the row's position
     * after construction, and getGroup searches by that id.
     */
    public class GroupItem {
        public boolean isSeparator = false;
        public String separatorText = "";
        public int orderBy = 0;
        public List<ImageBook> books = null;
        public ImageBookGroup group;
        public int id = 0;

        /**
         * Separator row: no group is set, so addBook must not be called on it, as it reads the
         * group's id.
         */
        public GroupItem(String separatorText) {
            super();
            books = new ArrayList<ImageBook>();
            this.isSeparator = true;
            this.separatorText = separatorText;
        }

        public GroupItem(ImageBookGroup group, int orderBy) {
            super();
            books = new ArrayList<ImageBook>();
            this.group = group;
            this.isSeparator = false;
            this.orderBy = orderBy;
        }

        /**
         * Skips null books and books whose group id differs from this group's id, so a book can
         * only land in its own group.
         */
        public void addBook(ImageBook book) {
            if (book == null) return;
            if (group.getId() != book.getGroupId()) return;
            books.add(book);
        }

        public List<ImageBook> getBooks() {
            return books;
        }

        public int getBooksCount() {
            return books.size();
        }

        public ImageBookGroup getGroup() {
            return group;
        }

        public int getId() {
            return id;
        }

        public String getSeparatorText() {
            return separatorText;
        }

        /**
         * True as soon as any book has addon version exactly "1"; this shows the badge on a
         * collapsed group.
         */
        public boolean hasAddonsBooks() {
            for (ImageBook bookItem : this.getBooks()) {
                if ("1".equals(bookItem.getAddonVersion())) {
                    return true;
                }
            }
            return false;
        }

        public boolean isIsSeparator() {
            return isSeparator;
        }

        /**
         * Sorts the books in place by ImageBookValidFromComparator; both branches use that
         * comparator, so orderBy does not change the result.
         */
        public void order() {
            if (orderBy == 1) {
                Collections.sort(books, new ImageBookValidFromComparator());
            } else {
                Collections.sort(books, new ImageBookValidFromComparator());
            }
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setIsSeparator(boolean isSeparator) {
            this.isSeparator = isSeparator;
        }

        public void setSeparatorText(String separatorText) {
            this.separatorText = separatorText;
        }

        @Override
        public String toString() {
            return TextHelper.startBuilder("Group item id=")
                    .append(getId()).append(", isSeparator").append(isIsSeparator()).toString();
        }
    }


    public int filterType = 0;

    /**
     * Holds the ordered rows built once per set of criteria; groupItems is the list behind every
     * adapter position.
     */
    public class ImageBookList {

        public List<GroupItem> groupItems = new ArrayList<GroupItem>();

        /**
         * Scans every row by id rather than indexing, returning the last match, or null when no
         * row has that id.
         */
        public GroupItem getGroup(int groupPosition) {
            GroupItem currentGroup = null;
            for (GroupItem item : groupItems) {
                if (item.getId() == groupPosition) {
                    currentGroup = item;
                }
            }
            return currentGroup;
        }

        /**
         * Re-sorts the group's books on every call before indexing them. An empty book list gives
         * null; otherwise childPosition must lie within the list or get throws
         * IndexOutOfBoundsException. Unlike getGroup, groupPosition is used directly as a list
         * index.
         */
        public ImageBook getGroupBook(int groupPosition, int childPosition) {
            groupItems.get(groupPosition).order();
            if(groupItems.get(groupPosition).getBooks() != null){
                if(groupItems.get(groupPosition).getBooks().size()<1){
                    return null;
                }
            }
            return groupItems.get(groupPosition).getBooks().get(childPosition);
        }

        public List<ImageBook> getGroupBooks(int groupPosition) {
            return groupItems.get(groupPosition).getBooks();
        }

        public int getGroupBooksCount(int groupPosition) {
            return groupItems.get(groupPosition).getBooksCount();
        }

        public int getGroupsCount() {
            return groupItems.size();
        }


        public ImageBookList(int filterType, int orderBy, String searchPattern,
                         List<ImageBook> books,
                         List<ImageBookGroup> groups) {
            // Works on copies of both lists, so sorting here leaves the caller's lists in their
            // order; the book and group objects themselves are shared.
            List<ImageBook> keptBooks = new ArrayList<ImageBook>(books);
            List<ImageBookGroup> keptGroups = new ArrayList<ImageBookGroup>(groups);

            // orderBy 0 sorts groups by name, 2 by periodicity and 1 by order-from, with books
            // sorted by validFrom in all three. Any other value sorts neither list and is then
            // laid out like name ordering.
            if (orderBy == 0) {
                java.util.Collections.sort(keptGroups, new ImageBookGroupNameComparator());
                java.util.Collections.sort(keptBooks, new ImageBookValidFromComparator());
            }
            if (orderBy == 2) {
                java.util.Collections.sort(keptGroups, new ImageBookGroupPeriodicityComparator());
                java.util.Collections.sort(keptBooks, new ImageBookValidFromComparator());
            }

            if (orderBy == 1) {
                java.util.Collections.sort(keptGroups, new ImageBookGroupOrderFromComparator());
                java.util.Collections.sort(keptBooks, new ImageBookValidFromComparator());
            }
            // Order-from mode: every book passing the search becomes its own row, holding a
            // synthetic group with the book's group id and its validFrom as order-from. No
            // separators are made here, and filterType is not applied.
            if (orderBy == 1) {
                for (ImageBook bookItem : keptBooks) {
                    // A null or empty pattern keeps every book; otherwise
                    // StringUtil.isSubstringAscii is checked on the lower-cased name and
                    // lower-cased pattern.
                    if (searchPattern != null) {
                        if (searchPattern.length() > 0) {
                            if (!(StringUtil.isSubstringAscii(bookItem.getName().toLowerCase(), searchPattern.toLowerCase()))) {
                                continue;
                            }
                        }
                    }
                    ImageBookGroup group = new ImageBookGroup();
                    group.setGroupOrderFrom(bookItem.getValidFrom());
                    group.setId(bookItem.getGroupId());
                    GroupItem newGroup = new GroupItem(group, orderBy);
                    newGroup.addBook(bookItem);

                    groupItems.add(newGroup);
                }

                // drop empty groups and separators left without any group
                List<GroupItem> forDelete = new ArrayList<GroupItem>();
                // Each row in this mode holds exactly one book, because its group id was copied
                // from that book, so no row qualifies as empty here.
                for (int i = 0; i < groupItems.size(); i++) {
                    GroupItem item = groupItems.get(i);

                    if (item.getBooksCount()<1 && !item.isIsSeparator()) {
                        forDelete.add(item);
                        if(i>0){
                            if(groupItems.get(i-1).isIsSeparator()){
                               if(i+1<groupItems.size()){
                                   if(groupItems.get(i+1).isIsSeparator()){
                                       forDelete.add(groupItems.get(i-1));
                                       continue;
                                   }
                               } else {
                                   forDelete.add(groupItems.get(i-1));
                                   continue;
                               }
                            }
                        }
                    }
                }
                groupItems.removeAll(forDelete);
                // Ids become list positions so that getGroup and getGroupBook address the same row
                // for one position, and order() sorts each group's books.
                int groupId = 0;
                for (GroupItem newCurrentGroup : groupItems) {
                    newCurrentGroup.setId(groupId);
                    newCurrentGroup.order();
                    groupId++;
                }
            } else {
                // An empty starting value makes the first group open a section, except in
                // periodicity mode when that group's periodicity is itself empty.
                String currentGroupType = "";
                for (ImageBookGroup group : keptGroups) {
                    // Periodicity mode opens a separator whenever the periodicity changes between
                    // consecutive sorted groups, ignoring case. Otherwise a separator opens on
                    // each new first letter of the group name, so names must not be empty or
                    // substring throws.
                    if (orderBy == 2) {
                        if (!(currentGroupType.equalsIgnoreCase(group.getGroupPeriodicity()))) {
                            GroupItem separator = new GroupItem(group.getGroupPeriodicity());
                            currentGroupType = group.getGroupPeriodicity();
                            groupItems.add(separator);
                        }
                    } else {
                        if (!(currentGroupType.equalsIgnoreCase(group.getGroupName().substring(0, 1)))) {
                            GroupItem separator = new GroupItem(group.getGroupName().substring(0, 1));
                            currentGroupType = group.getGroupName().substring(0, 1).toUpperCase();
                            groupItems.add(separator);
                        }
                    }
                    // Every group gets a row even before any book is placed; rows left empty are
                    // removed after placement.
                    GroupItem newGroup = new GroupItem(group, orderBy);
                    groupItems.add(newGroup);

                }

                // Put books
                for (int bookIndex = 0; bookIndex < keptBooks.size(); bookIndex++) {
                    ImageBook bookItem = keptBooks.get(bookIndex);

                    // Filter 2 drops books of type SERVER or DOWNLOADING before the search check;
                    // other filter values keep every type.
                    if (filterType == 2) {
                        if (((bookItem.getType() == ImageBook.ImageBookTypes.SERVER)
                                || (bookItem.getType() == ImageBook.ImageBookTypes.DOWNLOADING))) {
                            continue;
                        }
                    }

                    if (searchPattern != null) {
                        if (searchPattern.length() > 0) {
                            if (!(StringUtil.isSubstringAscii(bookItem.getName().toLowerCase(), searchPattern.toLowerCase()))) {
                                continue;
                            }
                        }
                    }

                    // groupCount tracks the list index of the row being checked, separators
                    // included, so groupItems.get(groupCount) is the matching group row itself.
                    int groupCount = 0;
                    boolean groupExists = false;
                    for (GroupItem group : groupItems) {

                        if (group.isIsSeparator()) {
                            groupCount++;
                            continue;
                        }
                        if (group.getGroup().getId() == bookItem.getGroupId()) {
                            groupItems.get(groupCount).addBook(bookItem);
                            groupExists = true;
                            break;
                        }
                        groupCount++;
                    }
                    // A book whose group id matches no row gets a new row at the end, holding a
                    // synthetic group with only that id set; later books with the same id find
                    // this row in the loop above.
                    if (!groupExists) {

                        ImageBookGroup group = new ImageBookGroup();
                        group.setId(bookItem.getGroupId());
                        GroupItem newGroup = new GroupItem(group, orderBy);
                        newGroup.addBook(bookItem);

                        groupItems.add(newGroup);
                    }
                }

                // drop empty groups and separators left without any group
                List<GroupItem> forDelete = new ArrayList<GroupItem>();
                // An empty group also takes the separator just before it when that separator would
                // keep nothing: the next row is another separator or there is no next row. For
                // S(A), G1 empty, S(B), G2, both S(A) and G1 go. For S(A), G1 empty, G2 empty,
                // S(B), no empty group has a separator on both sides, so S(A) stays and the pass
                // below removes it.
                for (int i = 0; i < groupItems.size(); i++) {
                    GroupItem item = groupItems.get(i);

                    if (item.getBooksCount()<1 && !item.isIsSeparator()) {
                        forDelete.add(item);
                        if(i>0){
                            if(groupItems.get(i-1).isIsSeparator()){
                                if(i+1<groupItems.size()){
                                    if(groupItems.get(i+1).isIsSeparator()){
                                        forDelete.add(groupItems.get(i-1));
                                        continue;
                                    }
                                } else {
                                    forDelete.add(groupItems.get(i-1));
                                    continue;
                                }
                            }
                        }
                    }
                }
                groupItems.removeAll(forDelete);
                // a separator followed by another separator or by nothing has no groups left
                for (int i = groupItems.size() - 1; i >= 0; i--) {
                    // Walking backwards keeps indices still to be visited valid after a removal,
                    // and lets a trailing S(A), S(B) collapse fully: S(B) goes first as the last
                    // row, and then S(A) is last.
                    if (groupItems.get(i).isIsSeparator()
                            && (i + 1 >= groupItems.size() || groupItems.get(i + 1).isIsSeparator())) {
                        groupItems.remove(i);
                    }
                }


                // Same numbering as order-from mode: each id equals its position, and each group's
                // books are sorted once more.
                int groupId = 0;

                for (GroupItem newCurrentGroup : groupItems) {
                    newCurrentGroup.setId(groupId);
                    newCurrentGroup.order();
                    groupId++;
                }
            }

        }
    };
}
