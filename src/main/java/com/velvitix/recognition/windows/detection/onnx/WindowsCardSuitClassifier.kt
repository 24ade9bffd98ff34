/*
 * Labels cards with a suit symbol or as a wild joker by looking at pixels beside each card's box.
 * It crops a region of interest (ROI) below or to the right of the card and keeps pixels of one
 * colour class. It then picks the largest, most centred connected blob and resamples it into a
 * 32×32 grid of levels 0 to 15, scored against built-in templates by mean squared error. classify
 * runs the orange wild-joker check first, then the preferred suit colour, then the other colour,
 * trying every candidate placement and growing the ROI when the blob touches its border. One
 * optional attempts list per card is threaded through every step and gets one entry per scored
 * ROI.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.CardSuitRecognitionAttempt
import com.velvitix.recognition.core.inference.CardSuitRecognitionDiagnostic
import com.velvitix.recognition.core.inference.RecognitionBounds
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.preprocess.CardSuitRecognitionConfig
import com.velvitix.recognition.windows.frame.FrameImage
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 扑克牌花色分类器。
 *
 * 入口为 [classify]，针对每张牌的下方或右方区域做模板匹配，给牌面补上 花色 / 鬼牌 标签。
 * 诊断信息（collectDiagnostics）默认关闭，需要时才打开。
 */
class WindowsCardSuitClassifier {
    /**
     * 从 ROI 中提取出的字形及其连通域统计。
     *
     * [quantized] 为空时由 [failureReason] 说明提取失败的原因。
     */
    private data class GlyphExtraction(
        val quantized: IntArray? = null,
        val roiBounds: RecognitionBounds? = null,
        val componentBounds: RecognitionBounds? = null,
        val maskPixelCount: Int = 0,
        val componentCount: Int = 0,
        val eligibleComponentCount: Int = 0,
        val selectedComponentArea: Int? = null,
        val touchesLeftEdge: Boolean = false,
        val touchesTopEdge: Boolean = false,
        val touchesRightEdge: Boolean = false,
        val touchesBottomEdge: Boolean = false,
        val failureReason: String? = null,
    )

    /**
     * Outcome of one ROI attempt. result is null when nothing matched. The expand flags tell
     * classifyPlacement to retry with a wider or taller ROI. bestMse lets classifyPlacements pick
     * between placements, where the lower value wins and null counts as worst.
     */
    private data class GlyphMatch(
        val result: String? = null,
        val expandWidth: Boolean = false,
        val expandHeight: Boolean = false,
        val bestMse: Double? = null,
    )

    /**
     * ROI size as multiples of the card's pixel width and height. Because it is a data class,
     * equal factor pairs compare equal, which is what the seen set in classifyPlacement relies on
     * to skip repeated profiles.
     */
    private data class RoiProfile(
        val widthFactor: Float,
        val heightFactor: Float,
    )

    private companion object {
        /**
         * Colour codes are passed around as plain Ints. They select both the pixel mask rule in
         * extractQuantizedGlyph and the template set in classifyAt. Any value other than RED or
         * ORANGE is treated as black in the mask and in buildAttempt.
         */
        private const val RED = 1
        private const val BLACK = 2
        private const val ORANGE = 3
        /**
         * Side length of every template and of each extracted glyph grid. decodeTemplates rejects
         * any template string whose length is not TEMPLATE_SIZE squared, which is 1024 characters
         * here.
         */
        private const val TEMPLATE_SIZE = 32
        /**
         * The blob is scaled so its longer side spans 27 cells inside the 32-cell grid, leaving a
         * blank border. For a full-width glyph that is (32-27)/2 = 2 empty columns on the left and
         * 3 on the right.
         */
        private const val GLYPH_SIZE = 27
        /**
         * Number of leading templates in each list that count as the positive suit (♥ for red, ♠
         * for black). All later entries count as the negative suit.
         */
        private const val TEMPLATES_PER_SUIT = 3
        /**
         * The positive group size used only for black glyphs below a card, because
         * BLACK_BELOW_EXTENDED_TEMPLATES inserts one extra template into the leading group.
         */
        private const val EXTENDED_BLACK_TEMPLATES_PER_SUIT = 4
        /**
         * Per-cell level that redShapeSuitTopRow doubles into a two-column threshold. With 3, the
         * two adjacent cells must sum to at least 6 for a row to count.
         */
        private const val RED_SHAPE_PIXEL_MIN = 3
        /**
         * Turns each string into an IntArray in row-major order, one hex digit per cell, so each
         * cell holds 0 to 15, the same range as quantized glyphs. The require runs while the
         * companion initialises, so a string of the wrong length throws before any classification.
         */
        fun decodeTemplates(
            encoded: List<String>,
            size: Int,
        ): List<IntArray> {
            require(encoded.all { it.length == size * size })
            return encoded.map { item ->
                IntArray(item.length) { Character.digit(item[it], 16) }
            }
        }

        /**
         * Used only in the ORANGE branch of classifyAt. There its best score must beat both
         * maxMseExclusive and the best red-suit score.
         */
        val WILD_JOKER_TEMPLATES = decodeTemplates(listOf("0000000000000000000000000000000000000000000000000000000000000000000000000000000550000000000000000000000000000000500000000000000000000000000000afa55000000000000000000000000000afa550000000000000000000000000afffffa0000000000000000000000000afffffa000000000000000000000005affffffffa000000000000000000005affffffffff5000000000000000000afffffffffffffa55000000000555555fffffffffffffffaa555500000fffffffffffffffffffffffffaa00000aafffffffffffffffffffffffaa0000055fffffffffffffffffffffffaa0000055fffffffffffffffffffffaa550000000aafffffffffffffffffffaa00000000000fffffffffffffffffff5500000000000afffffffffffffffffa55000000000005affffffffffffffffa00000000000005affffffffffffffffa000000000000055fffffffffffffff5500000000000005afffffffffffffffa500000000000005afffffffffffffffa500000000000005afffffffffffffffa5000000000000055affffaaaaafffff55000000000000055affffaaaaafffffa500000000000000055000000000005500000000000000000550000000000055000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"), TEMPLATE_SIZE)
        /**
         * For red glyphs, the first TEMPLATES_PER_SUIT entries feed the positive score and the
         * rest feed the negative score; resolveRedSuit maps a lower negative score to ♦. The full
         * list also serves as the competitor in the wild-joker test.
         */
        val RED_TEMPLATES = decodeTemplates(listOf("0000000000000000000000000000000000000000000000000000000000000000000000124543200000023443211100000000137accca74210158abba9531100000014befffffeb5238cdefffed7310000004beffffffffc8adefffffffd720000019effffffffffddefffffffffc4000004ceffffffffffffffffffffffe6000007dfffffffffffffffffffffffe9000009dfffffffffffffffffffffffeb00000adfffffffffffffffffffffffeb000009deffffffffffffffffffffffeb000008ceffffffffffffffffffffffd9000006beffffffffffffffffffffffd70000049dfffffffffffffffffffffeb50000037bfffffffffffffffffffffd8400000158dfffffffffffffffffffea6300000046aeffffffffffffffffffc752000000146beffffffffffffffffd86320000000247cfffffffffffffffe9642100000000258dffffffffffffffb74210000000000249effffffffffffb6421100000000000249effffffffffc742110000000000000249effffffffd7321000000000000000014aeffffffd831100000000000000000015aeffffe94110000000000000000000016beffea311000000000000000000000026ceea4110000000000000000000000002598311000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001223210000000112211000000000000369aba74100004689985310000000004acddeddb72126addeedca4100000004beeffffeec857ceeffffeeb410000019eefffffffedbdeffffffffeb2000004deffffffffffeeffffffffffd5000008effffffffffffffffffffffff900000bfffffffffffffffffffffffffc00000cfffffffffffffffffffffffffd00000cfffffffffffffffffffffffffc00000aefffffffffffffffffffffffea000006cffffffffffffffffffffffed8000003bdfffffffffffffffffffffdb50000017cdfffffffffffffffffffdc8200000028cdfffffffffffffffffdc831000000127bceffffffffffffffdb732100000001259cefffffffffffec963210000000001247adfffffffffda742110000000000011258dffffffed953211000000000000011238dffffec94321100000000000000011137cefed8421100000000000000000001127ccb832100000000000000000000000026862100000000000000000000000000011100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "000000000000000000000000000000000000000000000000000000000000000000000000013579bb974200001310000000000001378bdfffeda74114762000000000001468befffffeda755786200000000000368adffffffffeccba96200000000000589cefffffffffffcb9620000000000268adffffffffffffdb9620000000000368aeffffffffffffdb9620000000000579beffffffffffffdb9620000000000579bfffffffffffffdb9620000000000579ceffffffffffffdb9620000000000379cdffffffffffffdb9620000000000268bdffffffffffffdb9620000000000168acefffffffffffdb96200000000000479cdfffffffffffdb96200000000000168acdffffffffffdb962000000000000158bcefffffffffdb9620000000000000148aceffffffffdb96200000000000000249bcefffffffdb962000000000000000149adfffffffdb9620000000000000000169bdffffffdb96100000000000000000258befffffdb961000000000000000001148ceffffdb9610000000000000000000148cffffdb86000000000000000000000148cfffda840000000000000000000000147dffca6100000000000000000000000158dfc830000000000000000000000000147c9310000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "0000000000000000000000000000000000000000000000000000000000000000000000000000017bb62000000000000000000000000027deec621000000000000000000000017efffec6210000000000000000000016dffffffc61000000000000000000016dffffffffc610000000000000000015dffffffffffb5200000000000000015cffffffffffffa52000000000000015cffffffffffffffb521000000000014cfffffffffffffffea4210000000015cfffffffffffffffffea42100000015cfffffffffffffffffffea510000015cfffffffffffffffffffffea3000003beffffffffffffffffffffffe7000004dffffffffffffffffffffffff9000003bfffffffffffffffffffffffe80000016dfffffffffffffffffffffeb400000125dfffffffffffffffffffeb51000000026dffffffffffffffffffb5210000000126dffffffffffffffffc521000000000026dffffffffffffffb52100000000000016dffffffffffffb5210000000000000117dffffffffffc511000000000000000127dffffffffc62100000000000000000027dffffffc6210000000000000000000018effffd721000000000000000000000129dffd82100000000000000000000000027bb720000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "0000000000000000000000000000000000000000000000000000000000000000000000000000004b941000000000000000000000000003add92100000000000000000000000018deed621000000000000000000000005ceffeb4110000000000000000000013beffffea31100000000000000000003aeffffffe92110000000000000000029effffffffd821100000000000000018effffffffffd7211000000000000018dffffffffffffc62100000000000017dfffffffffffffec610000000000027dfffffffffffffffec7100000000028cfffffffffffffffffeb61000000017ceffffffffffffffffffda500000003adfffffffffffffffffffeb8100000039dfffffffffffffffffffeb7100000125bdffffffffffffffffffc931000001125adffffffffffffffffd942100000111249effffffffffffffd9421100000111124aeffffffffffffd943211000000111124aeffffffffffe94321110000000111125bfffffffffeb532111000000000111125cffffffffb53211000000000000111126dffffffc6321110000000000000111138effffd732110000000000000000011139eeee8321100000000000000000000014bdea42100000000000000000000000015ba410000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "0000000000000000000000000000000000000000000000000000000000000000000000000000000001478a50000000000000000000000000146aed9000000000000000000000000147adffb30000000000000000000000036abeffc41000000000000000000000369bdfffc6200000000000000000000359bdefffc630000000000000000000259bdeffffc63000000000000000000259beffffffc6310000000000000000248bdfffffffc631000000000000000248bdefffffffc63100000000000000249cefffffffffc631000000000000025adeffffffffffc631000000000000137dffffffffffffc631000000000000148effffffffffffc631000000000000137dffffffffffffc631000000000000036befffffffffffc6310000000000000137adefffffffffc631000000000000001389ceffffffffc631000000000000000147adefffffffc6310000000000000000147adeffffffc63100000000000000000147adefffffc631000000000000000000148aceffffc6300000000000000000000147acefffc62000000000000000000000158adeffc510000000000000000000000268bdffc4100000000000000000000000268bee910000000000000000000000000258bc6000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"), TEMPLATE_SIZE)
        /**
         * Chosen for black glyphs at the RIGHT placement. The first TEMPLATES_PER_SUIT entries
         * score as ♠ and the remaining ones as ♣.
         */
        val BLACK_RIGHT_TEMPLATES = decodeTemplates(listOf("000000000000000000000000000000000000000000000000000000000000000000000000000000030000000000000000000000000000125e811000000000000000000000000026ffe8200000000000000000000000025effff820000000000000000000002269fffffa922000000000000000000025effffffff7200000000000000000025effffffffff73000000000000000225effffffffffff732000000000000024fffffffffffffff8300000000000017fffffffffffffffffa2000000000116fffffffffffffffffffa21000000006fffffffffffffffffffff7100000003ffffffffffffffffffffffe61000001efffffffffffffffffffffffe5000008efffffffffffffffffffffffdb00000dfffffffffffffffffffffffffd00000fffffffffffffffffffffffffff00000dfffffffffffffffffffffffffe00000bfffffffffffffffffffffffffc000008fffffffffffffffffffffffffb000003cfffffffffffffffffffffffd50000004afffffffebcfcaefffffffb6000000005aefffffb3bfd3befffffc70000000000044aa3108dfdb003bc6310000000000000054018bfffda30562000000000000000000049fffffa6100000000000000000000028a9aaaaa7500000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "0000000000000000000000000000000000000000000000000000000000000000000000000000000dc0000000000000000000000000000079800000000000000000000000000007fffd0000000000000000000000000057fffd5000000000000000000000000579ffffa80000000000000000000000577ffffff9800000000000000000000799ffffffffa8000000000000000000799ffffffffffd8000000000000000079cfffffffffffff8200000000000007fffffffffffffffffd2000000000007efffffffffffffffffdd20000000002cffffffffffffffffffffc0000000029ffffffffffffffffffffff200000002fffffffffffffffffffffffc20000003fffffffffffffffffffffffe20000009fffffffffffffffffffffffe20000009fffffffffffffffffffffffe20000009fffffffffffffffffffffffe20000003fffffffffffffffffffffffe20000002bfffffffff4746fffffffff8000000002effffffe307323dffffff8200000000000dff90002770002dff81000000000000005600002fc000006600000000000000000000003cb000000000000000000000000000009fd40000000000000000000000000007dffd000000000000000000000000005dffffd2000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "000000000000000000000000000000000000000000000000000000000000000000000000000000158c710000000000000000000000000247fff8210000000000000000000000124cfffc41000000000000000000000247efffffd711000000000000000000357fffffffffb310000000000000000246ffffffffffc73100000000000000248ffffffffffffe92000000000000036aeffffffffffffff9310000000000148dfffffffffffffffb63100000000148ffffffffffffffffffc730000000029ffffffffffffffffffffd8000000126fffffffffffffffffffffda00000018bfffffffffffffffffffffdb0000014dffffffffffffffffffffffdb0000018defffffffffffffffffffffdb0000019effffffffffffffffffffffdb000001bfffffffffffffffffffffffdb000001bfffffffffffffffffffffffdb0000017dffffffffffffffffffffffdb0000014bffffffffffffffffffffffdb0000002aeffffffffffffeffffffffda000000048bffffffeabbfc9bffffffc90000000018fffffed87ae944effffdb90000000001268872227dfc7014787332000000000000010017efffa71012100000000000000000004cffffd8310000000000000000000004aeeeeeec65000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "0000000000000000000000000000000000000000000000000000000000000000000000000000357775400000000000000000000000055adddb84110000000000000000000018defffed921000000000000000000026fffffffff8200000000000000000005fffffffffff800000000000000000009fffffffffffc0000000000000000000cfffffffffffe1000000000000000003befffffffffed10000000000000000049efffffffffec20000000000000000049dfffffffffdc2000000000000001336bfffffffffffe42200000000000258bffffffffffffffdba520000000016dfffffffffffffffffffc5200000029fffffffffffffffffffffff72000003afffffffffffffffffffffffc4000006fffffffffffffffffffffffff900000cfffffffffffffffffffffffffe00000bfffffffffffffffffffffffffe000009fffffffffffffffffffffffffc000006dffffffffffffffffffffffff6000004cdffffffffdffffffffffffdc300000059effffffbacfbbdfffffffa5000000005acffffe81bfd17eeffeeb40000000000258972006dfe9003898200000000000002222004aeffd400222000000000000000000037cefff520000000000000000000000048baaaaa3000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "000000000000000000000000000000000000000000000000000000000000000000000000000005dfff40000000000000000000000000efffffff40000000000000000000000dfffffffff3000000000000000000006efffffffff6100000000000000000009efffffffffe10000000000000000000aefffffffffe10000000000000000000aefffffffffe100000000000000000009efffffffffc100000000000000000000efffffffff40000000000000000000009efffffffe100000000000000000bfffffffffffffffff3000000000000efffffffffffffffffff40000000000efffffffffffffffffffff3000000009efffffffffffffffffffff900000000dffffffffffffffffffffffc00000000effffffffffffffffffffffc00000000effffffffffffffffffffffc00000000aefffffffffffffffffffffb000000000efffffffffffffffffffff30000000009ffffffff27a1cfffffff8000000000002dfffff109b10bfffff5100000000000003330000bf100033300000000000000000000000ef300000000000000000000000000005ef80000000000000000000000000000dfff100000000000000000000000000aefffc1000000000000000000000000aeeeffed100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "0000000000000000000000000000000000000000000000000000000000000000000000000000044cfe985000000000000000000000017cffffffa622000000000000000000017fffffffc85200000000000000000016ffffffffff951000000000000000013cffffffffffe53000000000000000008efffffffffff55000000000000000008effffffffffd75000000000000000006efffffffffff64000000000000000023bffffffffffe540000000000000000239ffffffffffe64000000000000004787bffffffffffd8874220000000114affffffffffffffdfffa4200000003aeffffffffffffffffffff740000002affffffffffffffffffffff970000003bffffffffffffffffffffff970000005fffffffffffffffffffffff970000007fffffffffffffffffffffff970000007fffffffffffffffffffffff970000005fffffffffffffffffffffff970000003affffffffffffffffffffff9700000028cfffffffffffffffffffff96000000047fffffffffceffbdffffff950000000017cffffd968fca99dfffdb55000000000113355201affa5113344000000000000000000016ffff840000000000000000000000011bffff95100000000000000000000000cdabcca700000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"), TEMPLATE_SIZE)
        /**
         * Reaches classifyAt only through BLACK_BELOW_EXTENDED_TEMPLATES below, which splits this
         * list around one inserted template.
         */
        val BLACK_BELOW_TEMPLATES = decodeTemplates(listOf("0000000000000000000000000000000000000000000000000000000000000000000000000001137d5211000000000000000000000001248d7321000000000000000000000115aefffea5210000000000000000000115bfffffb73100000000000000000018cfffffffffea1000000000000000015cfffffffffffe710000000000000019cfffffffffffffea100000000000014beffffffffffffffc400000000000037fffffffffffffffff94000000000048cfffffffffffffffffea40000000005beefffffffffffffffeeb6000000013cfffffffffffffffffffffb320000026efffffffffffffffffffffd63000006bfffffffffffffffffffffffc6000009ffffffffffffffffffffffffe900000affffffffffffffffffffffffe900000afffffffffffffffffffffffffa000009fffffffffffffffffffffffff9000008dfffffffffffffffffffffffc70000069dffffffffffffffffffffffb60000025dffffffffeefffffffffffe830000014acdffffeaacfdbadfffffea41000000025bffeda53afa35adffed720000000000011111129dffa211111100000000000000000023adffb32000000000000000000000029defeeeda300000000000000000000018cdddddb8200000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "000000000000000000000000000000000000000000000000000000000000000000000000000001130000000000000000000000000000013a310000000000000000000000000016aea4100000000000000000000000116bffeb51000000000000000000000014cffffea400000000000000000000018cfffffeeb7100000000000000000028eefffffffdc80000000000000000027defffffffffed510000000000000119ceefffffffffeec7000000000000016effffffffffffffec60000000000029bfffffffffffffffffb800000000008eefffffffffffffffffed7000000013efffffffffffffffffffffd31000008afffffffffffffffffffffff8600000befffffffffffffffffffffffd900000dfffffffffffffffffffffffffd00000efffffffffffffffffffffffffe00000eeffffffffffffffffffffffffe00000defffffffffffffffffffffffdc000008bfffffffffffffffffffffff960000058ffffffffffffffffffffffe840000012afffffffdcdfcadfffffee921000000048dfffd968cfa579dffec831000000001235564129ceb8313675321100000000000000149ddedd93000000000000000000000036cdddddc420000000000000000000000023332220000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "0000000000000000000000000000000000000000000000000000000000000000000000000000001eb100000000000000000000000000005ff200000000000000000000000000017ff50000000000000000000000000036dffd400000000000000000000000026dffffd3000000000000000000000016deffffdd40000000000000000000036dffffffffd520000000000000000137effffffffffd6200000000000000137aeffffffffffea60000000000000038eeffffffffffffed520000000000047efffffffffffffffff6400000000017efffffffffffffffffff50000000015aefffffffffffffffffffa200000002bffffffffffffffffffffffa50000013dffffffffffffffffffffffd50000018ffffffffffffffffffffffff60000019ffffffffffffffffffffffff60000017ffffffffffffffffffffffff60000016fffffffffffffffffffffffb50000005ffffffffffbfcdfffffffff9300000037efffffffb6ec5dfffffffc530000000067aeec7640b80468bee77610000000003459975410ec114468955300000000000001110001ed10001110000000000000000000001aff50000000000000000000000000015dffc100000000000000000000000009afffe84000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "00000000000000000000000000000000000000000000000000000000000000000000000000016bdeeb610000000000000000000000038efffea300000000000000000000006cfffffffd70000000000000000000149fffffffffb300000000000000000018effffffffff70000000000000000002aeffffffffff92000000000000000001aeffffffffff92000000000000000002aeffffffffff920000000000000000028dfffffffffe810000000000000000016bfffffffffd610000000000000022369cfffffffffe95422000000000039deeeeffffffffffffed920000000137cfffffffffffffffffffc7200000049effffffffffffffffffffff73000008eeffffffffffffffffffffffc8000009ffffffffffffffffffffffffda000009fffffffffffffffffffffffffb000009fffffffffffffffffffffffffb000008efffffffffffffffffffffffd9000007dfffffffffffffffffffffffb70000038effffffffffffffffffffff730000014adffffffeccfecdfffffeea32000000026adefca738f925adfeeb740000000000024663105bfd50136652110000000000000000029dfd8200000000000000000000000027befec610000000000000000000000028bdecc61000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001124565420000000000000000000000011bdeffdb100000000000000000000015befffffec6000000000000000000003deffffffffd51000000000000000001cfffffffffffc1000000000000000012dfffffffffffe3000000000000000013effffffffffff5000000000000000014effffffffffff8000000000000000013dffffffffffff8000000000000000024efffffffffffe41110000000000136acefffffffffffeca8410000000005deeefffffffffffffeeec5000000013eeefffffffffffffffffffd31000005aefffffffffffffffffffffea5000007cfffffffffffffffffffffffba00000eefffffffffffffffffffffffee00000fffffffffffffffffffffffffff00000befffffffffffffffffffffffee000006bfffffffffffffffffffffffb8000005afffffffffdeffdfffffffff940000001cfffffeeb4cfe5aeffffffb2100000006dffffec53dfd449fffffc6110000000134676443aefe9233576441000000000011111116ddddda1001110000000000000000011cdddddb210111000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", "0000000000000000000000000000000000000000000000000000000000000000000000000000129ff9210000000000000000000000029ffffff81000000000000000000000069ffffff940000000000000000000004fffffffffe2100000000000000000016ffffffffff5100000000000000000018ffffffffff8100000000000000000008ffffffffffc100000000000000000006ffffffffffd100000000000000000005fffffffffd5100000000000000000111fffffffffe2210000000000000012558ffffffffff676211000000000027ffffffffffffffffff6200000000018bffffffffffffffffffa91100000018ffffffffffffffffffffff210000004cfffffffffffffffffffffec10000005fffffffffffffffffffffffc10000005fffffffffffffffffffffffd10000004dffffffffffffffffffffffc100000036ffffffffffffffffffffff5100000015ceffffffdbfdcfffffffeb1100000000abdeeeeca0d91bdeeeed980000000000035aaa5410930045baa41000000000000006651000fe110066500000000000000000000002ff41000000000000000000000000001eff92000000000000000000000000001fffa4100000000000000000000000049fddd43000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"), TEMPLATE_SIZE)

        /**
         * Keeps the first TEMPLATES_PER_SUIT entries, appends one more, then appends the rest. The
         * positive group therefore has EXTENDED_BLACK_TEMPLATES_PER_SUIT entries. Adding or
         * removing templates in either part shifts this boundary, so the constant must be kept in
         * step.
         */
        val BLACK_BELOW_EXTENDED_TEMPLATES = BLACK_BELOW_TEMPLATES.take(TEMPLATES_PER_SUIT) + decodeTemplates(listOf("00000000000000000000000000000000000000000000000000000000000000000000000000000000ff000000000000000000000000000000ff0000000000000000000000000000fffff00000000000000000000000000ffffffff000000000000000000000000ffffffff0000000000000000000000fffffffffff00000000000000000000ffffffffffff88000000000000000000ffffffffffff880000000000000000ffffffffffffffff0000000000000000ffffffffffffffff0000000000000000fffffffffffffffff00000000000000ffffffffffffffffffff000000000000ffffffffffffffffffff000000000000ffffffffffffffffffff0000000000ffffffffffffffffffffff0000000000ffffffffffffffffffffff0000000000ffffffffffffffffffffff000000000088ffffffffffffffffffff000000000088ffffffffffffffffffff000000000000ffffffffffffffffffff000000000000ffffffffffffffffffff0000000000000ffffff00ff0ffffff00000000000000000000000f0000000000000000000000000000000f00000000000000000000000000000ffff80000000000000000000000000000ffff000000000000000000000000000fffff0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"), TEMPLATE_SIZE) + BLACK_BELOW_TEMPLATES.drop(TEMPLATES_PER_SUIT)

        /**
         * A card counts as dealer hand when its area type equals the tag exactly or its region id
         * starts with it. A null region id yields false through the == true comparison.
         */
        fun isDealerHand(card: RecognizedCardModel): Boolean =
            card.sourceAreaType == "dealer_hand" || card.sourceRegionId?.startsWith("dealer_hand") == true

        /**
         * With dealerHandScanRight off, every card uses only BELOW. With it on, dealer-hand cards
         * use only RIGHT, and cards with a null or empty area type try both placements. All other
         * cards use BELOW. For example, with the flag on and area type "", both placements are
         * scored and classifyPlacements keeps the lower-MSE result.
         */
        fun placementCandidatesFor(card: RecognizedCardModel, config: CardSuitRecognitionConfig): List<GlyphPlacement> =
            if (!config.dealerHandScanRight) listOf(GlyphPlacement.BELOW) else if (isDealerHand(card)) listOf(GlyphPlacement.RIGHT) else if (card.sourceAreaType.isNullOrEmpty()) listOf(GlyphPlacement.BELOW, GlyphPlacement.RIGHT) else listOf(GlyphPlacement.BELOW)

        /**
         * 花色字形相对牌框的位置，决定 ROI 放在牌面下方还是右侧。
         */
        enum class GlyphPlacement { BELOW, RIGHT }
    }

    /**
     * 为识别结果补上花色或鬼牌标签，返回新的卡牌列表。
     *
     * 如果 [config] 未启用，返回输入的 [cards]，只在请求诊断时为每张牌填充"识别器被禁用"诊断。
     * 标签为 D 或 X 的牌不参与识别；未命中鬼牌且已有花色的牌保留原花色；
     * 其余牌按标签首字母（R/B）先匹配对应颜色，失败再尝试另一种颜色。
     */
    fun classify(
        sourceFrame: FrameImage,
        cards: List<RecognizedCardModel>,
        collectDiagnostics: Boolean = false,
        config: CardSuitRecognitionConfig = CardSuitRecognitionConfig(),
    ): List<RecognizedCardModel> {
        // An empty input returns the same list before the timer starts, so no diagnostics are
        // produced.
        if (cards.isEmpty()) return cards
        // One start time serves all cards. The elapsed milliseconds in each card's diagnostic are
        // therefore cumulative from the start of this call, not per card.
        val startedAt = System.nanoTime()
        if (!config.enabled) {
            // When disabled without diagnostics, the input list itself is returned unchanged.
            if (!collectDiagnostics) return cards
            return cards.map {
                it.copy(suitRecognition = diagnostic("disabled_by_preprocess_lua", it.suit, it.isWildJoker, config, emptyList(), startedAt))
            }
        }
        // The frame wrapper is built only when some card first needs pixels. If all cards are D/X,
        // or wild-joker checks are off and every card already has a suit, the frame is never read.
        // NONE skips locking because the value is used only inside this single map call.
        val bitmap by lazy(LazyThreadSafetyMode.NONE) { FramePixels(sourceFrame) }
        return cards.map { card ->
            val attempts = if (collectDiagnostics) mutableListOf<CardSuitRecognitionAttempt>() else null
            // Cards labelled D or X are left as they are. A diagnostic, when requested, records
            // isWildJoker as false.
            if (card.originalLabel == "D" || card.originalLabel == "X") return@map attempts?.let { card.copy(suitRecognition = diagnostic("not_applicable_joker", card.suit, false, config, it, startedAt)) } ?: card
            // The wild-joker check comes before the preclassified check, so a card that already
            // carries a suit can still be turned into a wild joker. Its suit is then cleared to
            // null.
            if (config.wildJokerEnabled && card.matchesWildJoker(bitmap, config, attempts)) {
                val diagnostic = attempts?.let { this.diagnostic("wild_joker_matched", null, true, config, it, startedAt) }
                return@map card.copy(suit = null, isWildJoker = true, suitRecognition = diagnostic)
            }
            // Reached only when the card is not a wild joker. An existing suit is trusted and no
            // suit templates are tried.
            if (card.suit != null) return@map attempts?.let { card.copy(suitRecognition = diagnostic("preclassified", card.suit, card.isWildJoker, config, it, startedAt)) } ?: card
            // Any exception in suit classification becomes null, so one bad card yields "unknown"
            // instead of failing the whole list. Extraction errors are already turned into failure
            // reasons inside classifyAt.
            val classified = runCatching { card.classifyCard(bitmap, config, attempts) }.getOrNull()
            // With diagnostics on, every card is copied with its attempt log even when no suit was
            // found. With diagnostics off, a copy is made only when a suit was found; otherwise
            // the original card object is returned.
            attempts?.let { card.copy(suit = classified, suitRecognition = diagnostic(if (classified == null) "unknown" else "suit_matched", classified, false, config, it, startedAt)) } ?: classified?.let { card.copy(suit = it) } ?: card
        }
    }

    /**
     * Elapsed time uses integer division of nanoseconds by 1,000,000, so values under one
     * millisecond become 0, and it is clamped to at least 0. The attempt list is copied, so the
     * diagnostic holds a snapshot.
     */
    private fun diagnostic(status: String, suit: String?, isWildJoker: Boolean, config: CardSuitRecognitionConfig, attempts: List<CardSuitRecognitionAttempt>, startedAt: Long) = CardSuitRecognitionDiagnostic(status, suit, isWildJoker, config.wildJokerEnabled, config.source, config.enabled, config.maxMseExclusive, ((System.nanoTime() - startedAt) / 1_000_000).coerceAtLeast(0), attempts.toList())

    /**
     * True when any candidate placement produced an accepted "wild_joker" result from the orange
     * mask.
     */
    private fun RecognizedCardModel.matchesWildJoker(bitmap: FramePixels, config: CardSuitRecognitionConfig, diagnostics: MutableList<CardSuitRecognitionAttempt>?): Boolean =
        classifyPlacements(bitmap, ORANGE, "wild_joker", config, diagnostics) != null

    /**
     * Only the first character of originalLabel is used. 'R' prefers red and 'B' prefers black. An
     * empty label or any other first character returns null without touching pixels.
     */
    private fun RecognizedCardModel.classifyCard(bitmap: FramePixels, config: CardSuitRecognitionConfig, diagnostics: MutableList<CardSuitRecognitionAttempt>?): String? {
        val preferred = when (originalLabel.firstOrNull()) { 'R' -> RED; 'B' -> BLACK; else -> return null }
        // If the preferred colour finds nothing, the other colour is tried. Attempts from both
        // passes go into the same diagnostics list.
        return classifyForColor(bitmap, preferred, config, diagnostics) ?: classifyForColor(bitmap, if (preferred == RED) BLACK else RED, config, diagnostics)
    }

    private fun RecognizedCardModel.classifyForColor(bitmap: FramePixels, color: Int, config: CardSuitRecognitionConfig, diagnostics: MutableList<CardSuitRecognitionAttempt>?): String? =
        classifyPlacements(bitmap, color, "suit", config, diagnostics)

    /**
     * map is eager, so every placement is scored and logged even after one succeeds. Among
     * placements that produced a result, the lowest bestMse wins, and minByOrNull keeps the first
     * on a tie. With no successful placement the result is null.
     */
    private fun RecognizedCardModel.classifyPlacements(bitmap: FramePixels, color: Int, recognitionType: String, config: CardSuitRecognitionConfig, diagnostics: MutableList<CardSuitRecognitionAttempt>?): String? =
        placementCandidatesFor(this, config).map {
            // bounds here is the card's own box, taken from the RecognizedCardModel receiver.
            classifyPlacement(bitmap, bounds, color, it, recognitionType, config, diagnostics)
        }.filter { it.result != null }.minByOrNull {
            it.bestMse ?: Double.MAX_VALUE
        }?.result

    /**
     * Works through a queue of ROI profiles. The start profile comes from the right or below
     * factors in config. Whenever a blob touches the ROI border in a direction that may grow, the
     * enlarged profile is queued. Each factor is either its start value or the config maximum, so
     * at most four distinct profiles are tried.
     */
    private fun classifyPlacement(
        bitmap: FramePixels,
        bounds: RecognitionBounds,
        color: Int,
        placement: GlyphPlacement,
        recognitionType: String,
        config: CardSuitRecognitionConfig,
        diagnostics: MutableList<CardSuitRecognitionAttempt>?,
    ): GlyphMatch {
        val first = if (placement == GlyphPlacement.RIGHT) RoiProfile(config.rightWidthFactor, config.rightHeightFactor) else RoiProfile(config.belowWidthFactor, config.belowHeightFactor)
        val pending = mutableListOf(first)
        val seen = mutableSetOf(first)
        var best: GlyphMatch? = null
        var index = 0
        // pending grows while this loop reads it. The index walks the list in insertion order, so
        // the loop ends once no new profiles are queued.
        while (index < pending.size) {
            val profile = pending[index++]
            val match = classifyAt(bitmap, bounds, color, placement, recognitionType, profile, config, diagnostics)
            if (match.result != null) {
                // best is replaced by each later successful match regardless of its MSE. The last
                // success wins when every success still asks for expansion.
                best = match
                // A match that no longer touches a growable edge is final and skips any queued
                // profiles.
                if (!match.expandWidth && !match.expandHeight) return match
            }
            // Width and height expansions are queued separately. When both are requested, the
            // combined maximum profile is queued too. Example: starting at (w0, h0) and touching
            // both edges queues (maxW, h0), (w0, maxH) and (maxW, maxH).
            if (match.expandWidth) pending.enqueue(seen, profile.copy(widthFactor = config.maxWidthFactor))
            if (match.expandHeight) pending.enqueue(seen, profile.copy(heightFactor = config.maxHeightFactor))
            if (match.expandWidth && match.expandHeight) pending.enqueue(seen, RoiProfile(config.maxWidthFactor, config.maxHeightFactor))
        }
        // If no profile produced a result, an empty GlyphMatch is returned with a null result and
        // null bestMse.
        return best ?: GlyphMatch()
    }

    /**
     * seen.add returns false for a profile already queued, so a profile is never tried twice even
     * when two attempts request the same enlargement.
     */
    private fun MutableList<RoiProfile>.enqueue(seen: MutableSet<RoiProfile>, candidate: RoiProfile) {
        if (seen.add(candidate)) add(candidate)
    }

    private fun classifyAt(
        bitmap: FramePixels,
        bounds: RecognitionBounds,
        color: Int,
        placement: GlyphPlacement,
        recognitionType: String,
        profile: RoiProfile,
        config: CardSuitRecognitionConfig,
        diagnostics: MutableList<CardSuitRecognitionAttempt>?,
    ): GlyphMatch {
        // An exception during extraction becomes a failure reason built from the exception's
        // simple class name. All edge flags stay false, so no expansion follows.
        val extraction = runCatching { bitmap.extractQuantizedGlyph(bounds, color, placement, profile, config) }.getOrElse {
            GlyphExtraction(failureReason = "exception_${it.javaClass.simpleName}")
        }
        // Width can grow only while below maxWidthFactor. A BELOW ROI is centred on the card
        // horizontally, so either side edge counts. A RIGHT ROI starts just past the card's right
        // side, so only its far right edge counts.
        val expandWidth = config.boundaryExpansionEnabled && profile.widthFactor < config.maxWidthFactor && when (placement) {
            GlyphPlacement.RIGHT -> extraction.touchesRightEdge
            GlyphPlacement.BELOW -> extraction.touchesLeftEdge || extraction.touchesRightEdge
        }
        // Height follows the same idea: a RIGHT ROI is centred vertically, so top or bottom
        // counts. A BELOW ROI starts just under the card, so only its bottom edge counts.
        val expandHeight = config.boundaryExpansionEnabled && profile.heightFactor < config.maxHeightFactor && when (placement) {
            GlyphPlacement.RIGHT -> extraction.touchesTopEdge || extraction.touchesBottomEdge
            GlyphPlacement.BELOW -> extraction.touchesBottomEdge
        }
        // With no usable glyph, the expansion flags are still returned, so a larger ROI can be
        // tried even after a failed extraction.
        val quantized = extraction.quantized ?: return GlyphMatch(expandWidth = expandWidth, expandHeight = expandHeight).also {
            diagnostics?.add(buildAttempt(recognitionType, placement, color, profile, extraction, config, rejectionReason = extraction.failureReason))
        }
        // Orange pixels are matched against both the wild-joker templates and the red suit
        // templates. This rejects red suit glyphs that also pass the orange colour test.
        if (color == ORANGE) {
            val wildScore = WILD_JOKER_TEMPLATES.minOf { it.mse(quantized) }
            val redScore = RED_TEMPLATES.minOf { it.mse(quantized) }
            // Acceptance needs an absolute fit below maxMseExclusive and a strictly better fit
            // than any red template. For example, a wild score of 12 and a red score of 10 is
            // rejected as closer_to_red_suit_template.
            val accepted = wildScore < config.maxMseExclusive && wildScore < redScore
            // Margin is the score gap relative to the larger score, with a floor of 1e-6 that
            // avoids dividing by zero when both scores are 0. The boundary-touch reason is
            // reported first, even for an accepted result.
            diagnostics?.add(buildAttempt(recognitionType, placement, color, profile, extraction, config, wildScore, redScore, abs(wildScore - redScore) / max(max(wildScore, redScore), 1e-6), if (accepted) "wild_joker" else null, if (expandWidth || expandHeight) "component_touches_roi_boundary" else if (accepted) null else if (wildScore >= redScore) "closer_to_red_suit_template" else "template_distance"))
            // bestMse is the wild score whether or not it was accepted, but classifyPlacements
            // only compares matches that have a result.
            return GlyphMatch(result = if (accepted) "wild_joker" else null, expandWidth = expandWidth, expandHeight = expandHeight, bestMse = wildScore)
        }
        // Red glyphs always use RED_TEMPLATES. Black glyphs use the right-side list or the
        // extended below list, depending on placement.
        val templates = if (color == RED) RED_TEMPLATES else if (placement == GlyphPlacement.RIGHT) BLACK_RIGHT_TEMPLATES else BLACK_BELOW_EXTENDED_TEMPLATES
        // Must match how the chosen list is grouped. Only BELOW with BLACK uses the larger
        // positive group.
        val positiveCount = if (placement == GlyphPlacement.BELOW && color == BLACK) EXTENDED_BLACK_TEMPLATES_PER_SUIT else TEMPLATES_PER_SUIT
        var positive = Double.MAX_VALUE
        var negative = Double.MAX_VALUE
        // Each template's MSE goes to the positive or negative minimum by its index. Both minimums
        // start at Double.MAX_VALUE, so a list with no entries on one side would leave that side
        // at MAX_VALUE.
        templates.forEachIndexed { index, template -> val mse = template.mse(quantized); if (index < positiveCount) positive = min(positive, mse) else negative = min(negative, mse) }
        // Relative gap between the two suit scores. For example, positive 20 and negative 30 give
        // 10 / 30 ≈ 0.333.
        val margin = abs(positive - negative) / max(max(positive, negative), 1e-6)
        // Red suits combine template scores with the shape check in resolveRedSuit. Black suits
        // rely on the scores alone.
        val result = if (color == RED) resolveRedSuit(positive, negative, margin, quantized, config) else resolveBlackSuit(positive, negative, config)
        // The reported best is the better of the two suits, whichever one the result names.
        val bestMse = min(positive, negative)
        // A rejection is reported as template_distance when even the best score misses the
        // threshold. Otherwise it is shape_conflict_or_ambiguous, which can only come from the red
        // path disagreeing with redShapeSuit.
        diagnostics?.add(buildAttempt(recognitionType, placement, color, profile, extraction, config, bestMse, max(positive, negative), margin, result, if (expandWidth || expandHeight) "component_touches_roi_boundary" else if (result != null) null else if (bestMse >= config.maxMseExclusive) "template_distance" else "shape_conflict_or_ambiguous"))
        return GlyphMatch(result = result, expandWidth = expandWidth, expandHeight = expandHeight, bestMse = bestMse)
    }

    /**
     * Mean of squared per-cell differences over the quantized length. Cells range over 0 to 15, so
     * the MSE lies between 0 and 225. For example, one cell off by 3 in a 1024-cell grid gives 9 /
     * 1024 ≈ 0.0088.
     */
    private fun IntArray.mse(quantized: IntArray): Double =
        quantized.indices.sumOf { val delta = this[it] - quantized[it]; delta * delta }.toDouble() / quantized.size

    /**
     * Packs one ROI try into a diagnostic record. Both rightFactor and roiWidthFactor receive the
     * profile's width factor. minMargin is null for wild-joker tries, redMinMargin for red suit
     * tries, and 0.0 for black suit tries. Edge names are listed in the order left, top, right,
     * bottom.
     */
    private fun buildAttempt(
        recognitionType: String,
        placement: GlyphPlacement,
        color: Int,
        profile: RoiProfile,
        extraction: GlyphExtraction,
        config: CardSuitRecognitionConfig,
        bestMatchScore: Double? = null,
        secondBestMatchScore: Double? = null,
        scoreMargin: Double? = null,
        result: String? = null,
        rejectionReason: String? = null,
    ) = CardSuitRecognitionAttempt(
        recognitionType = recognitionType,
        placement = placement.name.lowercase(),
        color = when (color) { RED -> "red"; ORANGE -> "orange"; else -> "black" },
        roiBounds = extraction.roiBounds,
        componentBounds = extraction.componentBounds,
        rightFactor = profile.widthFactor,
        maskPixelCount = extraction.maskPixelCount,
        componentCount = extraction.componentCount,
        eligibleComponentCount = extraction.eligibleComponentCount,
        selectedComponentArea = extraction.selectedComponentArea,
        templateSize = TEMPLATE_SIZE,
        maxMseExclusive = config.maxMseExclusive,
        minMargin = if (recognitionType != "suit") null else if (color == RED) config.redMinMargin else 0.0,
        bestMse = bestMatchScore,
        secondBestMse = secondBestMatchScore,
        margin = scoreMargin,
        result = result,
        rejectionReason = rejectionReason,
        roiWidthFactor = profile.widthFactor,
        roiHeightFactor = profile.heightFactor,
        configSource = config.source,
        boundaryEdges = listOfNotNull(if (extraction.touchesLeftEdge) "left" else null, if (extraction.touchesTopEdge) "top" else null, if (extraction.touchesRightEdge) "right" else null, if (extraction.touchesBottomEdge) "bottom" else null),
    )

    /**
     * Card bounds are fractions of the frame and are scaled here to pixel coordinates. The ROI,
     * mask, component and grid are all computed in pixels, and the resulting bounds are turned
     * back into fractions for diagnostics.
     */
    private fun FramePixels.extractQuantizedGlyph(bounds: RecognitionBounds, color: Int, placement: GlyphPlacement, profile: RoiProfile, config: CardSuitRecognitionConfig): GlyphExtraction {
        val w = width; val h = height
        if (w <= 0 || h <= 0) return GlyphExtraction(failureReason = "invalid_image_size")
        val cardW = bounds.width * w; val cardH = bounds.height * h
        val cx = bounds.centerX * w; val cy = bounds.centerY * h
        val right = bounds.right * w; val bottom = bounds.bottom * h
        val startX: Int; val endX: Int; val startY: Int; val endY: Int

        if (placement == GlyphPlacement.RIGHT) {
            // The base ROI height for RIGHT is the larger of card height × rightHeightFactor and
            // 78% of card width. The profile then scales it relative to rightHeightFactor, so the
            // start profile gets exactly this base. For example, with cardH 100, cardW 70 and
            // factor 0.5, the base is max(50, 54.6) = 54.6 pixels.
            val blackHeight = max(cardH * config.rightHeightFactor, cardW * 0.78f)
            val roiHeight = blackHeight * profile.heightFactor / config.rightHeightFactor
            // The ROI starts 2% of the card width past the card's right edge and extends
            // widthFactor card widths from that edge. Coordinates are rounded, then clamped to the
            // frame.
            startX = (right + cardW * 0.02f).roundToInt().coerceAtLeast(0)
            // Start and end are clamped independently, so a card near or past the frame edge can
            // give an end at or before the start. The size check below rejects that case.
            endX = (right + cardW * profile.widthFactor).roundToInt().coerceAtMost(w)
            startY = (cy - roiHeight / 2f).roundToInt().coerceAtLeast(0)
            endY = (cy + roiHeight / 2f).roundToInt().coerceAtMost(h)
        } else {
            // The BELOW ROI is centred on the card horizontally, widthFactor card widths wide. It
            // starts 2% of the card height under the card's bottom and reaches heightFactor card
            // heights below it.
            val roiWidth = cardW * profile.widthFactor
            startX = (cx - roiWidth / 2f).roundToInt().coerceAtLeast(0)
            endX = (cx + roiWidth / 2f).roundToInt().coerceAtMost(w)
            startY = (bottom + cardH * 0.02f).roundToInt().coerceAtLeast(0)
            endY = (bottom + cardH * profile.heightFactor).roundToInt().coerceAtMost(h)
        }

        val regionW = endX - startX
        val regionH = endY - startY
        // ROI bounds are computed before the size check, so a too-small attempt still reports
        // where it looked.
        val roiBounds = normalizedBounds(startX, startY, regionW, regionH, w, h)
        // A region narrower or shorter than 4 pixels, including a negative size from clamping, is
        // reported as roi_too_small before any pixels are read.
        if (regionW < 4 || regionH < 4) return GlyphExtraction(roiBounds = roiBounds, failureReason = "roi_too_small")
        val pixels = IntArray(regionW * regionH).also { getPixels(it, 0, regionW, startX, startY, regionW, regionH) }
        val mask = BooleanArray(pixels.size)
        var maskPixelCount = 0
        for (i in pixels.indices) {
            val p = pixels[i]
            // Channels are unpacked from a packed int with red in bits 16–23, green in bits 8–15
            // and blue in bits 0–7. Any alpha bits are ignored.
            val r = p shr 16 and 255; val g = p shr 8 and 255; val b = p and 255
            mask[i] = when (color) {
                // Red needs the red channel to beat the larger of green and blue by more than 25,
                // and to exceed 80. For example, (200, 60, 60) passes with a gap of 140.
                RED -> r - max(g, b) > 25 && r > 80
                // Orange needs strong red, middling green and low blue, with red above green and
                // green above blue. For example, (230, 140, 40) passes every test.
                ORANGE -> r > 170 && g in 66..209 && b < 110 && r - g > 35 && g - b > 20
                else -> max(r, max(g, b)) < 125 && r + g + b < 330
            }
            if (mask[i]) maskPixelCount += 1
        }
        // Edge flags look at the raw mask, not the chosen component. A single stray masked pixel
        // on the border is enough to request expansion.
        val touchesLeftEdge = (0 until regionH).any { mask[it * regionW] }
        val touchesTopEdge = (0 until regionW).any { mask[it] }
        val touchesRightEdge = (0 until regionH).any { mask[it * regionW + regionW - 1] }
        val touchesBottomEdge = (0 until regionW).any { mask[(regionH - 1) * regionW + it] }
        // labels holds 0 for unvisited or background pixels, and component ids start at 1. queue
        // is a flat breadth-first search buffer. A pixel is labelled when it is queued, so it
        // enters the buffer at most once and mask.size slots are enough.
        val labels = IntArray(mask.size)
        val queue = IntArray(mask.size)
        var label = 0; var bestLabel = 0; var bestScore = -1.0
        var bl = 0; var bt = 0; var br = 0; var bb = 0; var selectedArea = 0
        var eligibleComponentCount = 0
        // The minimum area scales with card size, at 0.4% of card height squared and at least 3.
        // For example, cardH 100 gives 40 pixels. The maximum is 65% of the ROI area, so a blob
        // filling the region is rejected.
        val minArea = max(3.0, cardH * cardH * 0.004)
        val maxArea = regionW * regionH * 0.65
        // The height cap depends on placement and is compared with card height in pixels, not ROI
        // height.
        val maxHeightFactor = if (placement == GlyphPlacement.BELOW) config.belowMaxGlyphHeightFactor else config.rightMaxGlyphHeightFactor
        for (start in mask.indices) {
            if (!mask[start] || labels[start] != 0) continue
            // Each unvisited masked pixel starts a new component. The label counter ends as the
            // total component count reported in diagnostics.
            label += 1; var q = 0; var tail = 0; queue[tail++] = start; labels[start] = label
            // Bounds start inverted (left = width, top = height) so the first pixel sets them
            // through min and max.
            var area = 0; var sumX = 0L; var l = regionW; var t = regionH; var r = 0; var b = 0
            while (q < tail) {
                val idx = queue[q++]; val x = idx % regionW; val y = idx / regionW
                area += 1; sumX += x; l = min(l, x); t = min(t, y); r = max(r, x); b = max(b, y)
                // Eight-way connectivity: diagonal neighbours join the same component.
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x + dx; val ny = y + dy
                    if (nx !in 0 until regionW || ny !in 0 until regionH) continue
                    val n = ny * regionW + nx
                    if (mask[n] && labels[n] == 0) { labels[n] = label; queue[tail++] = n }
                }
            }
            val componentH = b - t + 1
            // centerOffset is how far the component's mean x lies from the ROI's horizontal
            // centre, as a fraction of ROI width. For example, with a width of 41 (centre 20) and
            // a mean x of 30, it is 10 / 41 ≈ 0.244.
            val centerOffset = kotlin.math.abs(sumX.toDouble() / area - (regionW - 1) / 2.0) / max(1, regionW)
            // A component is kept only if its area lies within [minArea, maxArea], its centre
            // offset is at most 0.35, and its height is within the card-height cap.
            val eligible = !(area < minArea || area > maxArea || centerOffset > 0.35 || componentH > cardH * maxHeightFactor)
            if (eligible) eligibleComponentCount += 1
            // The score favours large, centred blobs. Because the comparison is strict, an equal
            // score keeps the earlier-found component.
            val score = area * (1.0 - centerOffset)
            if (eligible && score > bestScore) { bestScore = score; bestLabel = label; bl = l; bt = t; br = r; bb = b; selectedArea = area }
        }
        // Fails when no component qualified, or when the winner is under 3 pixels tall or under 2
        // pixels wide. Edge flags and counts are still returned so expansion and diagnostics work.
        if (bestLabel == 0 || bb - bt + 1 < 3 || br - bl + 1 < 2) {
            return GlyphExtraction(
                roiBounds = roiBounds,
                maskPixelCount = maskPixelCount,
                componentCount = label,
                eligibleComponentCount = eligibleComponentCount,
                touchesLeftEdge = touchesLeftEdge,
                touchesTopEdge = touchesTopEdge,
                touchesRightEdge = touchesRightEdge,
                touchesBottomEdge = touchesBottomEdge,
                failureReason = "no_eligible_component",
            )
        }
        // Component bounds are offset by the ROI origin to become frame coordinates before being
        // turned into fractions.
        val componentBounds = normalizedBounds(startX + bl, startY + bt, br - bl + 1, bb - bt + 1, w, h)
        val normalized = normalizeComponent(labels, bestLabel, regionW, bl, bt, br, bb, TEMPLATE_SIZE, GLYPH_SIZE)
        // Coverage fractions from 0 to 1 become integer levels 0 to 15, matching the range of
        // decoded templates.
        val quantized = IntArray(TEMPLATE_SIZE * TEMPLATE_SIZE) { (normalized[it] * 15.0).roundToInt() }
        return GlyphExtraction(
            quantized = quantized,
            roiBounds = roiBounds,
            componentBounds = componentBounds,
            maskPixelCount = maskPixelCount,
            componentCount = label,
            eligibleComponentCount = eligibleComponentCount,
            selectedComponentArea = selectedArea,
            touchesLeftEdge = touchesLeftEdge,
            touchesTopEdge = touchesTopEdge,
            touchesRightEdge = touchesRightEdge,
            touchesBottomEdge = touchesBottomEdge,
        )
    }

    /**
     * Divides left, top, width and height by the image size, giving fractions of the frame.
     */
    private fun normalizedBounds(left: Int, top: Int, width: Int, height: Int, imageWidth: Int, imageHeight: Int): RecognitionBounds =
        RecognitionBounds(left.toFloat() / imageWidth, top.toFloat() / imageHeight, width.toFloat() / imageWidth, height.toFloat() / imageHeight)

    /**
     * Area-averaging resample that keeps aspect ratio. The longer side becomes outSize, and the
     * result is centred in a size × size grid. For example, a 10×20 component gets scale min(2.7,
     * 1.35) = 1.35, so outW is 14 and outH is 27, placed at startX 9 and startY 2. Cells outside
     * that placed block stay 0.
     */
    private fun normalizeComponent(labels: IntArray, target: Int, width: Int, left: Int, top: Int, right: Int, bottom: Int, size: Int, outSize: Int): DoubleArray {
        val sourceW = right - left + 1; val sourceH = bottom - top + 1
        val scale = min(outSize.toDouble() / sourceW, outSize.toDouble() / sourceH)
        val outW = max(1, (sourceW * scale).roundToInt()); val outH = max(1, (sourceH * scale).roundToInt())
        val result = DoubleArray(size * size)
        val startX = (size - outW) / 2; val startY = (size - outH) / 2
        for (oy in 0 until outH) {
            // Output row oy covers the source band [y1, y2). For example, mapping 20 source rows
            // onto 27 output rows gives each cell about 0.74 source rows.
            val y1 = oy.toDouble() * sourceH / outH; val y2 = (oy + 1).toDouble() * sourceH / outH
            for (ox in 0 until outW) {
                val x1 = ox.toDouble() * sourceW / outW; val x2 = (ox + 1).toDouble() * sourceW / outW
                var covered = 0.0
                // Walks every source pixel the cell's box touches. The overlap width and height of
                // each pixel are multiplied to get its covered share.
                for (sy in floor(y1).toInt() until ceil(y2).toInt()) {
                    val oy2 = min(y2, sy + 1.0) - max(y1, sy.toDouble())
                    for (sx in floor(x1).toInt() until ceil(x2).toInt()) {
                        val ox2 = min(x2, sx + 1.0) - max(x1, sx.toDouble())
                        // Only pixels carrying the chosen label count. Other components inside the
                        // same bounding box are treated as empty.
                        if (labels[(top + sy) * width + left + sx] == target) covered += ox2 * oy2
                    }
                }
                // Dividing by the box area turns the covered area into a fraction from 0 to 1.
                val span = (x2 - x1) * (y2 - y1)
                result[(startY + oy) * size + startX + ox] = covered / span
            }
        }
        return result
    }

    /** 解析红色花色（红心/方块）的最终花色，未命中返回 null。 */
    internal fun resolveRedSuit(
        positiveMse: Double,
        negativeMse: Double,
        margin: Double,
        quantized: IntArray,
        config: CardSuitRecognitionConfig = CardSuitRecognitionConfig(),
    ): String? {
        // A result needs at least one suit score below maxMseExclusive, otherwise it is null.
        if (min(positiveMse, negativeMse) >= config.maxMseExclusive) return null
        // A lower negative score means ♦. Equal scores fall to ♥.
        val templateSuit = if (negativeMse < positiveMse) "♦" else "♥"
        val shapeSuit = redShapeSuit(quantized)
        // When the scores are too close (margin below redMinMargin), the shape check alone
        // decides, and it may return null. For example, scores of 40 and 44 give a margin of about
        // 0.091, below a redMinMargin of 0.1.
        if (margin < config.redMinMargin) return shapeSuit
        // With a clear margin, the template result stands unless the shape check names the other
        // red suit, in which case the result is null.
        return templateSuit.takeIf { shapeSuit == null || shapeSuit == it }
    }

    /**
     * 解析黑色花色（黑桃 vs 梅花）的最终花色，未命中返回 null。
     *
     * 梅花模板命中分数低于黑桃模板时返回梅花，否则返回黑桃。
     * 两者中较低的分数不小于 `config.maxMseExclusive` 时返回 null。
     */
    internal fun resolveBlackSuit(positiveMse: Double, negativeMse: Double, config: CardSuitRecognitionConfig = CardSuitRecognitionConfig()): String? =
        if (min(positiveMse, negativeMse) >= config.maxMseExclusive) null else if (negativeMse < positiveMse) "♣" else "♠"

    /**
     * 根据 32×32 的量化图案识别红色花色，未命中返回 null。
     *
     * 识别策略基于三个采样列（x=7/15/23，各连同右侧相邻列）的"从上往下第一个稠密行"，
     * 中间列的顶端不高于两侧时判为红心，比两侧都高时判为方块；其余局面返回 null。
     */
    internal fun redShapeSuit(quantized: IntArray): String? {
        // Guard for grids not sized 32 × 32. Without it, the fixed column offsets could read past
        // the array.
        if (quantized.size != TEMPLATE_SIZE * TEMPLATE_SIZE) return null
        // Columns 7, 15 and 23 are sampled, each with its right neighbour. A smaller row index
        // means ink starts higher, and any column with no dense row makes the whole result null.
        val left = redShapeSuitTopRow(quantized, 7) ?: return null
        val center = redShapeSuitTopRow(quantized, 15) ?: return null
        val right = redShapeSuitTopRow(quantized, 23) ?: return null
        // ♥ when the middle starts no higher than either side, ♦ when it starts higher than both.
        // For example, tops of 6, 9 and 6 give ♥, and 10, 3 and 10 give ♦. Mixed cases such as 5,
        // 7 and 9 return null.
        return when {
            center >= left && center >= right -> "♥"
            center < left && center < right -> "♦"
            else -> null
        }
    }

    /**
     * Returns the first row, scanning from the top, where the two adjacent cells reach the doubled
     * threshold, or null if no row does. For example, levels of 3 and 3 qualify, while 5 and 0 do
     * not.
     */
    private fun redShapeSuitTopRow(quantized: IntArray, firstX: Int): Int? {
        for (y in 0 until TEMPLATE_SIZE) {
            // Callers pass first columns of 7, 15 or 23, so offset + 1 stays inside the same row.
            val offset = y * TEMPLATE_SIZE + firstX
            // 两个相邻列的强度之和
            if (quantized[offset] + quantized[offset + 1] >= RED_SHAPE_PIXEL_MIN * 2) return y
        }
        return null
    }
}
