/*
 * Holds the game's fixed display text and one shared font, and wraps text to a pixel width. The
 * string tables and getTip are plain lookups. The static block loads a single small system font
 * once and derives the height, width and spacing values from it. Wrapping is a two-step protocol
 * on shared static state. setLineWidth sets the width and zeroes the counters, then each wrapText
 * call appends its lines to wrappedLines at lineCount. Lines from several wrapText calls therefore
 * accumulate until setLineWidth is called again, and together they must fit the 50 slots of
 * wrappedLines.
 */
import javax.microedition.lcdui.Font;

public final class GameText {
    public static final int[] emptyBarColors = new int[] {6684723, 13158, 26214, 10957058};

    // text color
    public static final int[] colorTable = new int[]{1, 0xffffff, 0, 0xff0000, 0x00ff00, 0x0000ff};

    /**
     * Entries wrapped in angle brackets head each group, empty entries separate the groups, and
     * the array itself ends with an empty entry.
     */
    public static String[] menuTexts = new String[]{
            "< tr\u00f2 ch\u01a1i gi\u1edbi thi\u1ec7u v\u1eafn t\u1eaft >",
            "V\u00f4 \u01afu thi\u1ebfu ni\u00ean, l\u1ea1i",
            "Tr\u1ed1n kh\u00f4ng khai m\u01a1\u0309 s\u1ed1 m\u1ec7nh",
            "An b\u00e0i, th\u1ea7n b\u00ed th\u00e2n",
            "Th\u1ebf d\u1ea5u di\u1ebfm Huy\u1ec1n C\u01a1,",
            "Kinh thi\u00ean \u00e2m m\u01b0u s\u00fac th\u1ebf",
            "Ch\u1edd ph\u00e2n ph\u00f3. M\u1ed9t tr\u0103m h\u1ed3i",
            "N\u0103m h\u1ea1o ki\u1ebfp s\u1eafp t\u1ecbch",
            "Cu\u1ed1n to\u00e0n b\u1ed9 uy\u00ean ch\u00e2u \u0111\u1ea1i",
            "L\u1ee5c, c\u1eebu h\u1eadn, l\u01b0ng (va\u0301c)",
            "B\u1ea1n, t\u00ecnh Th\u01b0\u01a1ng. . . Thi\u1ec3u",
            "N\u0103m ki\u00ean quy\u1ebft, khuynh th\u00e0nh h\u1ed3ng",
            "Nhan l\u00e0m b\u1ea1n, tuy\u1ec7t th\u1ebf",
            "S\u1ee7ng v\u1eadt t\u01b0\u01a1ng tr\u1ee3, tr\u1ea3m",
            "Y\u00eau tr\u1eeb ma, \u0111\u1ea1p v\u00e0o",
            "C\u1ee9u v\u1edbt uy\u00ean ch\u00e2u chi l\u1ed9",
            "",
            "< thao t\u00e1c H\u01b0\u1edbng D\u1eabn >",
            "Ph\u00edm di chuy\u1ec3n",
            "Ph\u00edm 2468",
            "Kh\u1ed1ng ch\u1ebf di chuy\u1ec3n ph\u01b0\u01a1ng h\u01b0\u1edbng",
            "",
            "X\u00e1c nh\u1eadn n\u00fat gi\u1eefa ho\u1eb7c ph\u00edm 5:",
            "X\u00e1c \u0111\u1ecbnh, \u0111\u1ed1i tho\u1ea1i,",
            "B\u1ea3o r\u01b0\u01a1ng",
            "Ph\u00edm 0",
            "Xem x\u00e9t nhi\u1ec7m v\u1ee5",
            "Ph\u00edm 3",
            "Kho L\u01b0u nhanh",
            "Ph\u00edm 7",
            "Linh kh\u00ed luy\u1ec7n th\u1ec3",
            "Ph\u00edm 9",
            "Ng\u1ef1 ki\u1ebfm phi h\u00e0nh",
            "",
            "Ph\u00edm m\u1ec1m tr\u00e1i: menu",
            "Ph\u00edm m\u1ec1m ph\u1ea3i: c\u1eeda h\u00e0ng",
            ""
    };

    /**
     * Uses the same layout as menuTexts: bracketed headings, value lines, empty separators and a
     * trailing empty entry.
     */
    public static String[] infoTexts = new String[]{
            "< T\u00ean Game >",
            "Thi\u00ean ki\u1ebfp bi\u1ebfn",
            "Qu\u1ef7 Ki\u1ebfm Linh",
            "",
            "< tr\u00f2 ch\u01a1i khai ph\u00e1t th\u01b0\u01a1ng >",
            "Sao Mai",
            "(Vi\u1ec7t nam) c\u00f3 h\u1ea1n",
            "C\u00f4ng ty",
            "",
            "< ph\u1ee5c v\u1ee5 kh\u00e1ch h\u00e0ng \u0111i\u1ec7n tho\u1ea1i >",
            "000-0000",
            "0000-000",
            "< ph\u1ee5c v\u1ee5 kh\u00e1ch h\u00e0ng h\u00f2m th\u01b0 >",
            "cs@",
            "studio.example",
            ""
    };

    /**
     * The array is jagged. Groups 0 and 1 hold four lines each, while group 2 holds two longer
     * lines, so callers must read each group's own length.
     */
    public static String[][] dialogLines = new String[][]{
            // 0
            {"L\u00f4ng m\u00e0y nh\u01b0 l\u00f4ng chim tr\u1ea3 c\u01a1 nh\u01b0 tuy\u1ebft.",
                    "Giai nh\u00e2n ch\u00fa \u00fd t\u00e2m say l\u00f2ng ng\u01b0\u1eddi.",
                    "Nh\u00e0 ai Thanh H\u00e0 r\u01a1i Nh\u00e2n Gian?",
                    "Tr\u1eddi sinh h\u1ed3ng t\u1ed1 \u0111\u00e3ng t\u00e2m \u0111\u01b0\u1eddng."},
            // 1
            {"C\u00e1i gi\u1ecf r\u01a1i leng keng ti\u0301ch trong l\u00f2ng,",
                    "M\u1ef9 nh\u00e2n xuy xuy m\u1edd \u0111\u00f4i m\u1eaft.",
                    "Phong thi\u1ec3n th\u1ed5i, \u00e1nh tr\u0103ng ph\u1ed3n.",
                    "Dung m\u1ea1o m\u00ea ng\u01b0\u1eddi, m\u1ed9ng t\u00e2m m\u00eanh m\u00f4ng."},
            // 2
            {"Tr\u1ea3m Ki\u1ebfm sai ng\u00e0n Th\u01b0\u01a1ng, v\u1ebft t\u00e0n h\u1ed3ng nhan t\u1ed5n th\u01b0\u01a1ng.",
                    "T\u00edch T\u00edch ch\u00fa \u00fd t\u01b0\u01a1ng linh, gang t\u1ea5c l\u1ea1i ch\u00e2n tr\u1eddi xa x\u0103m."}};

    /**
     * Each of the two entries is one unbroken paragraph that begins with two spaces and contains
     * no line breaks.
     */
    public static String[] introText = new String[]{
            "  Di\u1ec7p c\u00e2y d\u00e2u l\u00ean l\u00e0m ch\u01b0\u1edfng m\u00f4n V\u00e2n D\u01b0\u01a1ng cung, h\u1eafn \u0111\u00f9n \u0111\u1ea9y h\u1ebft t\u1ed9i \u00e1c cho Ti\u00eau V\u00e2n.Tuy\u1ebft Y\u00ean kh\u00f4ng ti\u1ebfc hao h\u1ebft ph\u00e1p l\u1ef1c m\u00e0 c\u1ee9u s\u1ed1ng Ti\u00eau V\u00e2n, nh\u01b0ng b\u1edfi v\u00ec tr\u1ecdng th\u01b0\u01a1ng d\u1eabn \u0111\u1ebfn c\u00f4ng l\u1ef1c \u0111\u1ec1u b\u1ecb ph\u1ebf b\u1ecf.M\u1ea5y th\u00e1ng \u0111i qua...",
            "  Di\u1ec7p c\u00e2y d\u00e2u \u0111\u00e3 ch\u1ebft, T\u1ecbnh D\u1eadt ti\u1ebfp nh\u1eadn ch\u1ee9c ch\u01b0\u1edfng m\u00f4n, V\u00e2n D\u01b0\u01a1ng cung c\u00f9ng Th\u00fa T\u1ed9c v\u00e0 Ti\u00eau V\u00e2n m\u1ed9t l\u1ea7n n\u1eefa tr\u1edf v\u1ec1 ch\u00ednh \u0111\u1ea1o. Nh\u01b0ng ph\u00eda khe h\u1edf ch\u00e2n tr\u1eddi tuy nhi\u00ean m\u1ed9t l\u1ea7n n\u1eefa r\u00e1ch to\u1ea1c, khi\u1ebfn cho uy\u00ean ch\u00e2u d\u00e2n ch\u00fang t\u1ea1m th\u1eddi b\u1ecb Thi\u00ean Gi\u1edbi Qu\u1ef7 T\u1ed9c uy hi\u1ebfp, t\u00ecnh c\u1ea3nh n\u00e0y c\u00f3 th\u1ec3 kh\u00f4ng l\u00e2u d\u00e0i c\u00f2n ch\u01b0a bi\u1ebft \u0111\u01b0\u1ee3c.Ti\u00eau V\u00e2n m\u1ea5t t\u00edch.\u0110\u1ec3 bi\u1ebft t\u00ecnh h\u00ecnh nh\u01b0 th\u1ebf n\u00e0o,k\u00ednh m\u1eddi xem ti\u1ebfp ph\u1ea7n sau..."};


    /**
     * Indexes 0 to 5 each return their own tip. Every other index, including negatives and
     * anything from 6 upward, falls through to the default, so seven distinct tips exist.
     */
    public static String getTip(int index) {
        switch (index) {
            case 0:
                return "\u0110\u00f3ng \u00e2m nh\u1ea1c c\u00f3 th\u1ec3 (khi\u1ebfn cho) tr\u00f2 ch\u01a1i load nhanh h\u01a1n";
            case 1:
                return "H\u1ec7 th\u1ed1ng trong tr\u00f2 ch\u01a1i c\u00f3 th\u1ec3 t\u1ee9c th\u1eddi L\u01b0u game";
            case 2:
                return "Trong tr\u00f2 ch\u01a1i  ph\u00edm 9 s\u1eed d\u1ee5ng ng\u1ef1 ki\u1ebfm phi h\u00e0nh, xuy\u00ean vi\u00ea\u0323t ch\u01b0\u1edbng ng\u1ea1i kh\u00f4ng s\u1ee3 \u0111\u1ecbch";
            case 3:
                return "Trong tr\u00f2 ch\u01a1i  ph\u00edm 0 c\u00f3 th\u1ec3 xem x\u00e9t nhi\u1ec7m v\u1ee5";
            case 4:
                return "S\u1eed d\u1ee5ng one hit kill l\u1ea7n n\u00e0y chi\u1ebfn \u0111\u1ea5u to\u00e0n b\u1ed9 Qu\u00e1i th\u00fa";
            case 5:
                return "Anh H\u00f9ng t\u1eed vong,s\u1eed d\u1ee5ng h\u1ed3i linh \u0110an ph\u1ee5c sinh";
            default:
                return "N\u1ebfu nh\u01b0 C\u1ea5p th\u1ea5p h\u01a1n qu\u00e1i v\u1eadt,t\u00ecm \u0111\u1ecba \u0111i\u1ec3m \u0111\u00e1nh Qu\u00e1i th\u00fa ph\u00f9 h\u1ee3p";
        }
    }

    /**
     * These five metrics are assigned exactly once, in the static block below, so every class
     * shares one font and one set of measurements.
     */
    public static final Font font;
    public static final int fontHeight;
    public static final int fontWidth;
    public static final int halfFontHeight;
    public static final int lineHeight;

    static {
        Font.getDefaultFont();
        // MIDP constants: face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN and size 8 is SIZE_SMALL.
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        // The width is measured on one fixed wide character rather than averaged. wrapText uses it
        // as the unit for its two-character margin.
        fontWidth = font.charWidth('\u6211');
        // Shifting right by one halves the height and rounds down, so a 13-pixel font gives 6.
        halfFontHeight = fontHeight >> 1;
        // Adds 4 pixels of spacing below each row of text, so a 13-pixel font gives a 17-pixel
        // line pitch.
        lineHeight = fontHeight + 4;
    }

    /**
     * Each used slot gets a newly allocated array sized to its line. Slots at or above lineCount
     * can still hold arrays from an earlier wrap, so readers must stop at lineCount.
     */
    public static char[][] wrappedLines;
    /**
     * Counts the lines written since the last setLineWidth call, and doubles as the index of the
     * next free slot in wrappedLines.
     */
    public static byte lineCount;
    public static short lineWidth;
    /**
     * Reset to 0 by setLineWidth together with lineCount.
     */
    public static byte firstLine;

    static {
        wrappedLines = new char[50][];
    }

    /**
     * Must run before a sequence of wrapText calls. It only resets the counters and leaves the old
     * arrays in place, so the next wrap overwrites from slot 0.
     */
    public static void setLineWidth(short width) {
        lineCount = 0;
        lineWidth = width;
        firstLine = 0;
    }

    // Splits the text into lines that fit lineWidth, appending them to wrappedLines
    public static void wrapText(char[] chars) {
        int startOfLine = 0;
        // Every line starts with two wide-character widths already counted. For example, with
        // fontWidth 12 and lineWidth 100, the characters on a line may add at most 76 pixels
        // before the break.
        int currentWidth = fontWidth << 1;

        for (int i = 0; i < chars.length; i++) {
            currentWidth += font.charWidth(chars[i]);
            if (currentWidth >= lineWidth || i == chars.length - 1) {
                // The copy stops before index i when i broke the line, so that character opens
                // the following line and its width starts it; the last character, if it fits,
                // ends this one.
                int end = currentWidth < lineWidth ? i + 1 : i;
                wrappedLines[lineCount] = new char[end - startOfLine];
                for (int j = 0; j < wrappedLines[lineCount].length; j++) {
                    wrappedLines[lineCount][j] = chars[startOfLine + j];
                }
                currentWidth = (fontWidth << 1) + font.charWidth(chars[i]);
                // Setting startOfLine to end, not i + 1, keeps a breaking character for the next
                // line. In the ten-character example, startOfLine ends at 10, so the trailing
                // check adds nothing.
                startOfLine = end;
                lineCount++;
            }
        }
        // A last character that broke the line stands alone on one more line.
        if (startOfLine < chars.length) {
            // Example: with eight 10-pixel characters, i = 7 both breaks the line and is the last
            // index. Characters 0 to 6 form one line and character 7 is added here.
            wrappedLines[lineCount] = new char[] {chars[startOfLine]};
            lineCount++;
        }
    }

}
