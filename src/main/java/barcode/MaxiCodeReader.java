/*
 * Decodes a MaxiCode symbol from an image that holds only the symbol. It takes the bounding box of
 * all black pixels and samples a 33-row by 30-column grid inside it, with odd rows offset by half
 * a module. The sampled modules are mapped through MaxiCodeTables.POSITIONS into 144 six-bit
 * codewords, which the shared decoder corrects. The mode in the low four bits of codeword 0
 * decides how many codewords are kept and how the text is built. The Result carries the text, the
 * kept codewords, no points and the mode as its error-correction level.
 */
package barcode;

import correction.DataMatrixDecoder;
import app.camera.util.BitmapSource;
import matrix.BitMatrix;
import maxicode.MaxiCodeTables;
import app.geometry.BarcodeFormat;
import app.geometry.BarcodeReader;
import app.geometry.ChecksumException;
import scanner.DecodeHintType;
import app.geometry.FloatPoint;
import app.geometry.NotFoundException;
import app.geometry.ReaderException;
import app.geometry.Result;
import app.geometry.ResultMetadataType;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

public final class MaxiCodeReader implements BarcodeReader {

    /**
     * A single decoder instance serves every decode call on this reader. reset has nothing to
     * clear because all other state lives in local variables.
     */
    public final DataMatrixDecoder decoder = new DataMatrixDecoder(1);

    public static final FloatPoint[] EMPTY_POINTS = new FloatPoint[0];

    @Override
    public void reset() {
        // do nothing
    }

    /**
     * Detects a pure MaxiCode barcode in the image and decodes it.
     *
     * @param image image to decode
     * @param hints decode hints; must contain {@link DecodeHintType#PURE_BARCODE}
     * @return {@link Result} encapsulating decoded MaxiCode
     * @throws NotFoundException if the hint is missing or no symbol is found in the image
     * @throws ChecksumException if the mode of the symbol is not supported
     */
    @Override
    public Result decode(BitmapSource image, Map hints) throws ReaderException, ChecksumException, NotFoundException {
        // Only the presence of the PURE_BARCODE key is checked, not its value. Without that key
        // the reader does not try to locate a symbol.
        if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            throw NotFoundException.INSTANCE;
        }

        BitMatrix matrix = image.getBlackMatrix();
        int width = matrix.width;
        int height = matrix.height;

        // bounding box of all set bits
        int minX = width;
        // minX and minY start past the last index and the maxima start at -1. A matrix with no set
        // bit therefore leaves maxX below minX and fails the check below.
        int maxX = -1;
        int minY = height;
        int maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int word = 0; word < matrix.rowSize; word++) {
                int bits = matrix.bits[y * matrix.rowSize + word];
                // A zero word holds no black pixel, so it can move neither the row bounds nor the
                // column bounds.
                if (bits == 0) {
                    continue;
                }
                if (y < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
                // Each int packs 32 pixels, so bit n of word w is column w*32+n.
                int x = word << 5;
                if (x < minX) {
                    int bit;
                    // Finds the lowest set bit, because shifting left by 31-bit keeps only bits
                    // 0..bit; for bits 0b1000 the loop stops at bit 3. The loop ends because bits
                    // is non-zero.
                    for (bit = 0; (bits << 31 - bit) == 0; bit++);
                    if (x + bit < minX) {
                        minX = x + bit;
                    }
                }
                // Skipped when even bit 31 of this word could not pass maxX. Otherwise the loop
                // finds the highest set bit; for 0b1000, shifting by 3 is the first non-zero
                // result.
                if (x + 31 > maxX) {
                    int bit;
                    for (bit = 31; (bits >>> bit) == 0; bit--);
                    if (x + bit > maxX) {
                        maxX = x + bit;
                    }
                }
            }

        }

        // bounds holds left, top, width and height, where width and height include both edge
        // pixels.
        int[] bounds = maxX >= minX && maxY >= minY ? new int[] {
            minX, minY, maxX - minX + 1, maxY - minY + 1
        } : null;
        if (bounds == null) {
            throw NotFoundException.INSTANCE;
        }

        int left = bounds[0];
        int top = bounds[1];
        int symbolWidth = bounds[2];
        int symbolHeight = bounds[3];
        // sample the 33 x 30 module grid; odd rows are shifted by half a module
        int[] rows = new int[33];
        for (int row = 0; row < 33; row++) {
            // Samples the centre of each row band: with symbolHeight 66, row 0 reads y top+1 and
            // row 32 reads y top+65.
            int sampleY = top + ((row * symbolHeight + symbolHeight / 2) / 33);
            for (int column = 0; column < 30; column++) {
                // Odd rows add half a module before the division. With symbolWidth 60, column 0
                // samples x left+1 on row 0 but left+2 on row 1.
                int sampleX = left + (column * symbolWidth + symbolWidth / 2 + (row & 1) * symbolWidth / 2) / 30;
                if (!matrix.get(sampleX, sampleY))
                    continue;
                // Thirty columns fit in one int, so column/32 is always 0 and row r uses only
                // rows[r].
                rows[column / 32 + row * 1] |= 1 << (column & 0x1f);
            }

        }

        DataMatrixDecoder rsDecoder = decoder;

        byte[] data;
        byte[] codewords = new byte[144];
        // collect the sampled modules into 6-bit codewords
        for (int row = 0; row < 33; row++) {
            int[] positions = MaxiCodeTables.POSITIONS[row];
            for (int column = 0; column < 30; column++) {
                int bitIndex = positions[column];
                // A negative position marks a grid cell that carries no data bit.
                if (bitIndex < 0) {
                    continue;
                }
                int word = row * 1 + column / 32;
                int shift = column & 0x1f;
                int set = (rows[word] >>> shift & 1) != 0 ? 1 : 0;
                if (set == 0) {
                    continue;
                }
                // Bit indices run six to a codeword, most significant bit first, so index 13 sets
                // bit 4 of codewords[2].
                int index = bitIndex / 6;
                int bitShift = 5 - bitIndex % 6;
                codewords[index] |= 1 << bitShift;
            }
        }

        // This correction runs before the mode is read, because the mode comes from codeword 0.
        rsDecoder.correct(codewords, 0, 10, 10, 0);

        int mode = codewords[0] & 0xf;
        switch (mode) {
            case 2:
            case 3:
            case 4:
                rsDecoder.correct(codewords, 20, 84, 40, 1);
                rsDecoder.correct(codewords, 20, 84, 40, 2);
                // 94 bytes are the first 10 codewords plus 84 codewords from offset 20; mode 5
                // keeps 10 plus 68, for 78. Any mode outside 2 to 5 is reported as a checksum
                // failure.
                data = new byte[94];
                break;

            case 5:
                rsDecoder.correct(codewords, 20, 68, 56, 1);
                rsDecoder.correct(codewords, 20, 68, 56, 2);
                data = new byte[78];
                break;

            default:
                throw ChecksumException.getChecksumInstance();
        }
        // Codewords 10 to 19 are not copied, so data[10] is codewords[20].
        System.arraycopy(codewords, 0, data, 0, 10);
        System.arraycopy(codewords, 20, data, 10, data.length - 10);

        StringBuilder sb = new StringBuilder(144);
        String s = null;
        switch (mode) {
            case 2:
            case 3:
                if (mode == 2) {
                    // The postcode is read from the 30 listed positions, and the next value gives
                    // its digit count. That count is used as a zero pattern, so postcode 1234 with
                    // length 5 formats as "01234".
                    int postcode = MaxiCodeTables.extractValue(data, new byte[] { 33, 34, 35, 36, 25, 26, 27, 28, 29, 30, 19, 20, 21, 22, 23, 24, 13, 14, 15, 16, 17, 18, 7, 8, 9, 10, 11, 12, 1, 2 });
                    int postcodeLength = MaxiCodeTables.extractValue(data, new byte[] { 39, 40, 41, 42, 31, 32 });
                    s = "0000000000".substring(0, postcodeLength);
                    s = (new DecimalFormat(s)).format(postcode);
                } else {
                    // Mode 3 instead reads six values, each from six listed positions, and uses
                    // each as an index into the first character set.
                    String cs = MaxiCodeTables.SETS[0];
                    char c1 = cs.charAt(MaxiCodeTables.extractValue(data, new byte[] { 39, 40, 41, 42, 31, 32 }));
                    char c2 = cs.charAt(MaxiCodeTables.extractValue(data, new byte[] { 33, 34, 35, 36, 25, 26 }));
                    char c3 = cs.charAt(MaxiCodeTables.extractValue(data, new byte[] { 27, 28, 29, 30, 19, 20 }));
                    char c4 = cs.charAt(MaxiCodeTables.extractValue(data, new byte[] { 21, 22, 23, 24, 13, 14 }));
                    char c5 = cs.charAt(MaxiCodeTables.extractValue(data, new byte[] { 15, 16, 17, 18, 7, 8 }));
                    char c6 = cs.charAt(MaxiCodeTables.extractValue(data, new byte[] { 9, 10, 11, 12, 1, 2 }));
                    s = String.valueOf(new char[] {
                        c1, c2, c3, c4, c5, c6
                    });
                }
                // Country and service are padded to three digits, so 5 becomes "005".
                NumberFormat nf = new DecimalFormat("000");
                String country = nf.format(MaxiCodeTables.extractValue(data, new byte[] { 53, 54, 43, 44, 45, 46, 47, 48, 37, 38 }));
                String service = nf.format(MaxiCodeTables.extractValue(data, new byte[] { 55, 56, 57, 58, 59, 60, 49, 50, 51, 52 }));
                sb.append(MaxiCodeTables.decodeText(data, 10, 84));
                // When the text opens with the seven-character header "[)>" RS "01" GS, the
                // postcode, country and service fields go in at index 9, two characters past that
                // header. Otherwise they lead the text, each field ending with a GS.
                if (sb.toString().startsWith("[)>\u001E01\u001D")) {
                    sb.insert(9, s + '\u001D' + country + '\u001D' + service + '\u001D');
                } else {
                    sb.insert(0, s + '\u001D' + country + '\u001D' + service + '\u001D');
                }
                break;

            case 4:
                // Modes 4 and 5 have no structured fields, and their text is decoded from data[1]
                // onward.
                sb.append(MaxiCodeTables.decodeText(data, 1, 93));
                break;

            case 5:
                sb.append(MaxiCodeTables.decodeText(data, 1, 77));
                break;
        }
        Result result = new Result(sb.toString(), data, EMPTY_POINTS, BarcodeFormat.MAXICODE);
        // The mode number, for example "4", is stored as the error-correction metadata.
        String level = String.valueOf(mode);
        if (level != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, level);
        }
        return result;
    }
}
