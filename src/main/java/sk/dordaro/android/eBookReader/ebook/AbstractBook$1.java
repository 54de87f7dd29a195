/*
 * Builds four static lookup tables, one for each of the enums EBook.EBookTypes,
 * AudioBook.AudioBookTypes, ImageBook.ImageBookTypes and AbstractBook.AbstractBookType. Each table
 * is indexed by a constant's ordinal and holds a fixed number starting at 1. The static block runs
 * once, when the class is first loaded, so every table is sized and filled before any code can
 * read it. A slot that is never assigned keeps the int default 0, a value no assigned slot uses,
 * so 0 marks a constant without a number.
 */
package sk.dordaro.android.eBookReader.ebook;

/*synthetic*/ public class AbstractBook$1
{
    /*synthetic*/ public static final int[] $SwitchMap$sk$dordaro$android$eBookReader$ebook$AbstractBook$AbstractBookType;
    /*synthetic*/ public static final int[] $SwitchMap$sk$dordaro$android$eBookReader$ebook$AudioBook$AudioBookTypes;
    /*synthetic*/ public static final int[] $SwitchMap$sk$dordaro$android$eBookReader$ebook$EBook$EBookTypes;
    /*synthetic*/ public static final int[] $SwitchMap$sk$dordaro$android$eBookReader$ebook$ImageBook$ImageBookTypes;

    /**
     * The tables are filled in a different order from the field declarations; this does not matter
     * because each table is built independently.
     */
    static
    {
        // Sizing by values().length gives every current constant a slot, including constants with
        // no assignment below, whose slots stay 0.
        $SwitchMap$sk$dordaro$android$eBookReader$ebook$EBook$EBookTypes = new int[EBook.EBookTypes.values().length];
        // Each assignment has its own try. If a named constant is missing from the enum at run
        // time, the NoSuchFieldError skips only that entry and the rest are still set. The number
        // is fixed by the listing here, not by the ordinal: if LINKED had ordinal 0, slot 0 would
        // hold 2.
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$EBook$EBookTypes[EBook.EBookTypes.DOWNLOADING.ordinal()]=1;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$EBook$EBookTypes[EBook.EBookTypes.LINKED.ordinal()]=2;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$EBook$EBookTypes[EBook.EBookTypes.LOCAL.ordinal()]=3;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$EBook$EBookTypes[EBook.EBookTypes.LOCAL_PREVIEW.ordinal()]=4;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$EBook$EBookTypes[EBook.EBookTypes.SERVER.ordinal()]=5;
        }catch(NoSuchFieldError e)
        {

        }
        // The audiobook table numbers its constants in listing order: PARTIAL 1, DOWNLOADING 2,
        // LOCAL 3, LOCAL_PREVIEW 4 and SERVER 5.
        $SwitchMap$sk$dordaro$android$eBookReader$ebook$AudioBook$AudioBookTypes = new int[AudioBook.AudioBookTypes.values().length];
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$AudioBook$AudioBookTypes[AudioBook.AudioBookTypes.PARTIAL.ordinal()]=1;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$AudioBook$AudioBookTypes[AudioBook.AudioBookTypes.DOWNLOADING.ordinal()]=2;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$AudioBook$AudioBookTypes[AudioBook.AudioBookTypes.LOCAL.ordinal()]=3;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$AudioBook$AudioBookTypes[AudioBook.AudioBookTypes.LOCAL_PREVIEW.ordinal()]=4;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$AudioBook$AudioBookTypes[AudioBook.AudioBookTypes.SERVER.ordinal()]=5;
        }catch(NoSuchFieldError e)
        {

        }
        // The imagebook table has only four numbered entries, DOWNLOADING through SERVER (1 to 4),
        // so any other ImageBookTypes constant reads as 0.
        $SwitchMap$sk$dordaro$android$eBookReader$ebook$ImageBook$ImageBookTypes = new int[ImageBook.ImageBookTypes.values().length];
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$ImageBook$ImageBookTypes[ImageBook.ImageBookTypes.DOWNLOADING.ordinal()]=1;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$ImageBook$ImageBookTypes[ImageBook.ImageBookTypes.LOCAL.ordinal()]=2;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$ImageBook$ImageBookTypes[ImageBook.ImageBookTypes.LOCAL_PREVIEW.ordinal()]=3;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$ImageBook$ImageBookTypes[ImageBook.ImageBookTypes.SERVER.ordinal()]=4;
        }catch(NoSuchFieldError e)
        {

        }
        // The book-kind table numbers IMAGEBOOK 1, AUDIOBOOK 2 and EBOOK 3.
        $SwitchMap$sk$dordaro$android$eBookReader$ebook$AbstractBook$AbstractBookType = new int[AbstractBook.AbstractBookType.values().length];
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$AbstractBook$AbstractBookType[AbstractBook.AbstractBookType.IMAGEBOOK.ordinal()]=1;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$AbstractBook$AbstractBookType[AbstractBook.AbstractBookType.AUDIOBOOK.ordinal()]=2;
        }catch(NoSuchFieldError e)
        {

        }
        try
        {
            $SwitchMap$sk$dordaro$android$eBookReader$ebook$AbstractBook$AbstractBookType[AbstractBook.AbstractBookType.EBOOK.ordinal()]=3;
        }catch(NoSuchFieldError e)
        {

        }
    }


}
