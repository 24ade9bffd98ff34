/*
 * Finds badge-marked special cards in a packed-RGB image and returns one box per badge, along with
 * timing and count stats. detectWithStats samples a coarse grid inside the merged search areas,
 * flags yellow and red samples, and groups the yellow samples into 8-connected components. Large
 * components become yellow card regions whose top band is searched for red badges, while small
 * ones may become partly hidden header candidates. Badge search first tries splitByBadges, which
 * looks for round bright red shapes that persist across several gray thresholds, and falls back to
 * matchSmallBadges, a template match over integral images. Header candidates are matched last and
 * skip areas already covered by found boxes, and a final pass drops boxes centred outside every
 * search area or inside an earlier box.
 */
package com.velvitix.recognition.core.inference

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object EagleCardDetector {
    /**
     * Sample positions of the coarse grid: index row * columns + column gives the pixel at
     * x[index], y[index], and stepX and stepY are the pixel spacing between samples.
     */
    private data class Grid(
        val columns: Int,
        val rows: Int,
        val stepX: Double,
        val stepY: Double,
        val x: IntArray,
        val y: IntArray,
    )

    /**
     * A yellow region's box together with the band around its top edge where badges are looked
     * for.
     */
    private data class Candidate(
        val box: SpecialCardPixelBox,
        val search: SpecialCardPixelBox,
    )

    /**
     * A region above a small yellow component, ranked by how many red samples lie near it.
     */
    private data class HeaderCandidate(
        val box: SpecialCardPixelBox,
        val redSamples: Int,
    )

    /**
     * A round shape found at one gray threshold: x and y are its centroid in image pixels, area
     * counts its filled pixels, radius is sqrt(area / π), the radius of a circle of equal area,
     * and bounds is its tight box with exclusive right and bottom.
     */
    private data class Boundary(
        val x: Double, val y: Double, val area: Int, val radius: Double,
        val threshold: Int, val bounds: SpecialCardPixelBox,
    )

    /**
     * Returns the packed pixel at (x, y); callers read red from bits 16–23, green from bits 8–15
     * and blue from bits 0–7, and ignore any higher bits.
     */
    fun interface PixelReader {
        operator fun get(x: Int, y: Int): Int
    }

    fun detect(
        pixels: IntArray,
        width: Int,
        height: Int,
        areas: IntArray? = null,
    ): List<SpecialCardPixelBox> {
        // The array is read row-major, so pixel (x, y) is at y * width + x; grid positions are
        // clamped to the image, so with this size check every read stays in range.
        require(width > 0 && height > 0 && pixels.size >= width * height)
        return detectWithStats(width, height, { x, y -> pixels[y * width + x] }, areas).boxes
    }

    /**
     * Delegates directly; detectWithStats only checks that width and height are positive, so the
     * reader must cover every pixel of width × height.
     */
    fun detect(
        width: Int,
        height: Int,
        pixels: PixelReader,
        areas: IntArray? = null,
    ): List<SpecialCardPixelBox> =
        detectWithStats(width, height, pixels, areas).boxes

    fun detectWithStats(
        width: Int,
        height: Int,
        pixels: PixelReader,
        areas: IntArray? = null,
    ): SpecialCardScanResult {
        require(width > 0 && height > 0)
        val rois = mergeSpecialCardSearchAreas(areas, width, height)
        // When no search region remains, nothing is sampled and the stats show only enabled.
        if (rois.isEmpty()) {
            return SpecialCardScanResult(
                boxes = emptyList(),
                stats = SpecialCardScanStats(
                    enabled = true,
                ),
            )
        }
        // maskMs covers building the grid and classifying colours; searchMs measures everything
        // after that.
        val maskStart = System.nanoTime()
        val grid = sampleGrid(width, height)
        // One flag per grid sample; samples outside all regions stay false in both arrays.
        val yellow = BooleanArray(grid.x.size)
        val red = BooleanArray(grid.x.size)
        val headerCandidates = mutableListOf<HeaderCandidate>()
        // Only sample points inside a search region are classified.
        for (i in grid.x.indices) {
            if (rois.any {
                    it.left <= grid.x[i] && grid.x[i] < it.right &&
                        it.top <= grid.y[i] && grid.y[i] < it.bottom
                }
            ) {
                val pixel = pixels[grid.x[i], grid.y[i]]
                yellow[i] = matchesYellow(pixel)
                red[i] = matchesRed(pixel)
            }
        }
        val maskExtractMs = (System.nanoTime() - maskStart) / 1_000_000
        val searchStart = System.nanoTime()
        // visited and queue are shared by every collectComponent call, so each yellow sample ends
        // up in exactly one component and no queue is allocated per component.
        val visited = BooleanArray(yellow.size)
        val queue = IntArray(yellow.size)
        val result = mutableListOf<SpecialCardPixelBox>()
        var candidateCount = 0
        var componentCount = 0
        var matchWindowCount = 0L
        for (start in yellow.indices) {
            if (!yellow[start] || visited[start]) continue
            val component = collectComponent(start, yellow, visited, grid.columns, grid.rows, queue)
            componentCount++
            // Small yellow areas may be a header partly hidden by other cards.
            if (component.size < 30) {
                occludedHeader(grid, component, red, width, height)?.let { headerCandidates += it }
                continue
            }
            // Starts from inverted extremes so the first sample sets all four sides of the
            // component's sample bounding box.
            var left = width - 1
            var top = height - 1
            var right = 0
            var bottom = 0
            for (j in component) {
                left = min(left, grid.x[j])
                top = min(top, grid.y[j])
                right = max(right, grid.x[j])
                bottom = max(bottom, grid.y[j])
            }
            // Widens the box by half a grid step on each side; right and bottom get one more pixel
            // because they are exclusive. Example: samples from x 100 to 200 with stepX 5.08 give
            // left floor(97.46) = 97 and right ceil(203.54) = 204.
            val yellowBox = SpecialCardPixelBox(
                left = max(0, floor(left - grid.stepX / 2).toInt()),
                top = max(0, floor(top - grid.stepY / 2).toInt()),
                right = min(width, ceil(right + grid.stepX / 2 + 1).toInt()),
                bottom = min(height, ceil(bottom + grid.stepY / 2 + 1).toInt()),
            )
            if (yellowBox.width <= 0 || yellowBox.height <= 0) continue
            // The search band spans a quarter of the yellow height above and below the yellow top
            // edge: with top 300 and height 120 it covers y 270 to 330, clamped to the image.
            val searchBox = SpecialCardPixelBox(
                left = yellowBox.left,
                top = max(0, yellowBox.top - ceil(yellowBox.height / 4.0).toInt()),
                right = yellowBox.right,
                bottom = min(height, yellowBox.top + ceil(yellowBox.height / 4.0).toInt()),
            )
            // Counts red samples from the whole grid that fall in the band; a region with none is
            // dropped before any pixel-level work.
            var redSamples = 0
            for (i in red.indices) {
                if (red[i] && searchBox.left <= grid.x[i] && grid.x[i] < searchBox.right &&
                    searchBox.top <= grid.y[i] && grid.y[i] < searchBox.bottom
                ) {
                    redSamples++
                }
            }
            if (redSamples <= 0) continue
            // Three or more red samples justify the threshold split, which adds one window per
            // threshold to the count; with fewer, or when the split finds nothing, template
            // matching runs on the region.
            candidateCount++
            val split = if (redSamples >= 3) {
                matchWindowCount += THRESHOLDS.size.toLong()
                splitByBadges(pixels, width, height, Candidate(yellowBox, searchBox), grid.stepX)
            } else emptyList()
            if (split.isNotEmpty()) {
                result += split
            } else {
                val small = matchSmallBadges(pixels, width, height, yellowBox, searchBox)
                result += small.first
                matchWindowCount += small.second
            }
        }
        // Headers are tried by most red samples, then topmost, then leftmost, and at most
        // MAX_HEADER_CANDIDATES are matched. result is passed as covered, so windows centred in
        // boxes already found, including boxes from earlier headers, are skipped.
        for (header in headerCandidates.sortedWith(
            compareByDescending<HeaderCandidate> { it.redSamples }
                .thenBy { it.box.top }.thenBy { it.box.left },
        ).take(MAX_HEADER_CANDIDATES)) {
            candidateCount++
            val small = matchSmallBadges(
                pixels, width, height, header.box, header.box, result,
            )
            result += small.first.filter { box ->
                val centreX = (box.left + box.right) / 2.0
                // Matched boxes come back extended downward but keep the template size as their
                // width, so top + width / 2 is the vertical centre of the matched square, not of
                // the extended box.
                val centreY = box.top + box.width / 2.0
                rois.any {
                    it.left <= centreX && centreX < it.right &&
                        it.top <= centreY && centreY < it.bottom
                }
            }
            matchWindowCount += small.second
        }
        // Keep boxes centred in a region and not centred inside an earlier box.
        val boxes = result.filterIndexed { index, box ->
            val centreX = (box.left + box.right) / 2.0
            val centreY = (box.top + box.bottom) / 2.0
            rois.any {
                it.left <= centreX && centreX < it.right &&
                    it.top <= centreY && centreY < it.bottom
            } && result.take(index).none {
                it.left <= centreX && centreX <= it.right &&
                    it.top <= centreY && centreY <= it.bottom
            }
        }
        return SpecialCardScanResult(
            boxes = boxes,
            stats = SpecialCardScanStats(
                enabled = true,
                maskMs = maskExtractMs,
                searchMs = (System.nanoTime() - searchStart) / 1_000_000,
                roiCount = rois.size,
                roiPixels = totalSpecialCardRoiPixels(rois),
                componentCount = componentCount,
                candidateCount = candidateCount,
                windowCount = matchWindowCount,
                hitCount = boxes.size,
            ),
        )
    }

    /**
     * Gray levels at which splitByBadges builds bright masks; a badge must appear at two or more
     * of them.
     */
    private val THRESHOLDS = listOf(140, 160, 180)

    private fun splitByBadges(
        pixels: PixelReader,
        width: Int,
        height: Int,
        candidate: Candidate,
        stepX: Double,
    ): List<SpecialCardPixelBox> {
        val yellow = candidate.box
        // Badge search area: the yellow box widened by one grid step on each side and, vertically,
        // three quarters of its height above and below its top edge.
        val roi = SpecialCardPixelBox(
            left = max(0, yellow.left - ceil(stepX).toInt()),
            top = max(0, yellow.top - ceil(yellow.height * 0.75).toInt()),
            right = min(width, yellow.right + ceil(stepX).toInt()),
            bottom = min(height, yellow.top + ceil(yellow.height * 0.75).toInt()),
        )
        val candidates = THRESHOLDS.flatMap { threshold ->
            enclosedBoundaries(pixels, roi, candidate, threshold)
        }
        // A badge counts only if it shows up at two or more brightness thresholds.
        val stable = candidates.sortedByDescending { it.area }.fold(mutableListOf<Boundary>()) { kept, point ->
            val near = candidates.filter {
                hypot(point.x - it.x, point.y - it.y) <= 0.15 * min(point.radius, it.radius) &&
                    min(point.area, it.area).toDouble() / max(point.area, it.area) >= 0.80
            }
            val stableBoundary = near.maxByOrNull { it.area }
            // The largest shape in near is kept only if near spans two or more thresholds and no
            // kept shape's centre is closer than half the sum of the two radii.
            if (near.map { it.threshold }.distinct().size >= 2 && stableBoundary != null) {
                if (kept.none { hypot(it.x - stableBoundary.x, it.y - stableBoundary.y) < 0.5 * (it.radius + stableBoundary.radius) }) {
                    kept += stableBoundary
                }
            }
            kept
        }
        // With no stable shape the caller falls back to template matching.
        val maxArea = stable.maxOfOrNull { it.area } ?: return emptyList()
        // Keeps shapes with at least 80% of the largest area: with a maximum of 500, area 420
        // gives 0.16 and stays, while 390 gives 0.22 and goes. Boxes are ordered left to right and
        // extended down by half their height, rounded up.
        return stable.filter { 1.0 - it.area.toDouble() / maxArea < 0.20 }.sortedBy { it.x }.map { badge ->
            val bounds = badge.bounds
            SpecialCardPixelBox(bounds.left, bounds.top, bounds.right, min(height, bounds.bottom + (bounds.height + 1) / 2))
        }
    }

    private fun enclosedBoundaries(
        pixels: PixelReader,
        roi: SpecialCardPixelBox,
        candidate: Candidate,
        threshold: Int,
    ): List<Boundary> {
        val roiWidth = roi.width
        val roiHeight = roi.height
        // Smaller areas cannot hold a shape with sides of 7 px or more that does not touch the
        // border.
        if (roiWidth < 12 || roiHeight < 12) return emptyList()
        val bright = BooleanArray(roiWidth * roiHeight) { index ->
            gray(pixels[roi.left + index % roiWidth, roi.top + index / roiWidth]) >= threshold
        }
        val visited = BooleanArray(bright.size)
        val result = mutableListOf<Boundary>()
        for (start in bright.indices) {
            if (!bright[start] || visited[start]) continue
            // Sized to the whole area, since one component can fill it.
            val queue = IntArray(bright.size)
            var head = 0
            var tail = 0
            // Set when the component touches the area border; such shapes may be cut off and are
            // dropped.
            var edge = false
            var left = roiWidth; var top = roiHeight; var right = -1; var bottom = -1
            val points = mutableListOf<Int>()
            queue[tail++] = start
            visited[start] = true
            while (head < tail) {
                val index = queue[head++]
                points += index
                val x = index % roiWidth
                val y = index / roiWidth
                if (x == 0 || y == 0 || x == roiWidth - 1 || y == roiHeight - 1) edge = true
                left = min(left, x); right = max(right, x)
                top = min(top, y); bottom = max(bottom, y)
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x + dx; val ny = y + dy
                    if (nx !in 0 until roiWidth || ny !in 0 until roiHeight) continue
                    val next = ny * roiWidth + nx
                    if (bright[next] && !visited[next]) { visited[next] = true; queue[tail++] = next }
                }
            }
            val boxWidth = right - left + 1
            val boxHeight = bottom - top + 1
            // Rejects shapes cut by the border, with a side under 7 px, or with an aspect ratio
            // outside 0.85 to 1/0.85: 11 by 12 gives 0.92 and passes, while 10 by 12 gives 0.83
            // and fails.
            if (edge || min(boxWidth, boxHeight) < 7 || boxWidth.toDouble() / boxHeight !in 0.85..1.1764705882352942) continue
            // Fill each row between its outermost bright pixels.
            val minimums = IntArray(boxHeight) { boxWidth }
            val maximums = IntArray(boxHeight) { -1 }
            points.forEach { index ->
                val x = index % roiWidth - left
                val y = index / roiWidth - top
                minimums[y] = min(minimums[y], x)
                maximums[y] = max(maximums[y], x)
            }
            // filled uses box coordinates. Area, centroid sums and red count run over the
            // row-filled pixels, so dark pixels inside a bright ring count too; the sums, and the
            // absoluteX and absoluteY names here, are relative to roi.
            val filled = BooleanArray(boxWidth * boxHeight)
            var area = 0; var sumX = 0.0; var sumY = 0.0; var redCount = 0
            for (y in 0 until boxHeight) {
                if (maximums[y] < minimums[y]) continue
                for (x in minimums[y]..maximums[y]) {
                    filled[y * boxWidth + x] = true
                    area++
                    val absoluteX = x + left
                    val absoluteY = y + top
                    sumX += absoluteX; sumY += absoluteY
                    if (matchesRed(pixels[roi.left + absoluteX, roi.top + absoluteY])) redCount++
                }
            }
            // A filled disc covers about π/4 ≈ 0.785 of its box, which lies inside 0.60 to 0.90;
            // the shape also needs at least 40 filled pixels and 25 red ones.
            if (area < 40 || area.toDouble() / (boxWidth * boxHeight) !in 0.60..0.90 || redCount < 25) continue
            val centreX = sumX / area
            val centreY = sumY / area
            val absoluteX = centreX + roi.left
            val absoluteY = centreY + roi.top
            val currentYellow = candidate.box
            // The centroid must lie within the yellow box horizontally, and within the search band
            // vertically with a tolerance of a quarter of the shape's height.
            if (absoluteX < currentYellow.left || absoluteX > currentYellow.right ||
                absoluteY + boxHeight * 0.25 < candidate.search.top ||
                absoluteY - boxHeight * 0.25 >= candidate.search.bottom
            ) continue
            // The shape must be roughly round: all edge pixels at a similar distance from the centre.
            var minimumDistance = Double.POSITIVE_INFINITY
            var maximumDistance = 0.0
            for (index in filled.indices) {
                if (!filled[index]) continue
                val x = index % boxWidth
                val y = index / boxWidth
                // Boundary pixels are filled pixels on the box edge or next to an unfilled
                // 4-neighbour; the edge tests come first, so the ±1 and ±boxWidth reads stay in
                // range.
                val isBoundary = x == 0 || y == 0 || x == boxWidth - 1 || y == boxHeight - 1 ||
                    !filled[index - 1] || !filled[index + 1] || !filled[index - boxWidth] || !filled[index + boxWidth]
                if (isBoundary) {
                    val distance = hypot(x + left - centreX, y + top - centreY)
                    minimumDistance = min(minimumDistance, distance)
                    maximumDistance = max(maximumDistance, distance)
                }
            }
            // The nearest boundary pixel must be at least 80% as far from the centroid as the
            // farthest one: a 10 px square scores about 4.5 / 6.4 ≈ 0.71 and fails, while a disc
            // stays close to 1.
            if (maximumDistance <= 0 || minimumDistance / maximumDistance < 0.80) continue
            // Bounds are converted back to image coordinates, with exclusive right and bottom.
            result += Boundary(
                absoluteX, absoluteY, area, sqrt(area / Math.PI), threshold,
                SpecialCardPixelBox(roi.left + left, roi.top + top, roi.left + right + 1, roi.top + bottom + 1),
            )
        }
        return result
    }

    private fun occludedHeader(
        grid: Grid,
        component: IntArray,
        red: BooleanArray,
        width: Int,
        height: Int,
    ): HeaderCandidate? {
        // Needs at least 4 samples and a sample extent of at most 128 px wide and 32 px tall.
        if (component.size < 4) return null
        val left = component.minOf { grid.x[it] }
        val right = component.maxOf { grid.x[it] }
        val top = component.minOf { grid.y[it] }
        val bottom = component.maxOf { grid.y[it] }
        val size = 32
        if (right - left > size * 4 ||
            bottom - top > size
        ) {
            return null
        }
        val margin = size / 2
        // The header area runs from 32 px above the component's top sample to one grid step below
        // it, widened by half a step horizontally.
        val roi = SpecialCardPixelBox(
            left = max(0, floor(left - grid.stepX / 2).toInt()),
            top = max(0, top - size),
            right = min(width, right + ceil(grid.stepX / 2).toInt() + 1),
            bottom = min(height, top + ceil(grid.stepY).toInt()),
        )
        // Neighbourhood in grid cells: dx covers 16 px sideways and dy covers 32 px upward, each
        // plus one cell. With a step of about 5.08, dx = 5 and dy = 8.
        val dx = ceil(margin / grid.stepX).toInt() + 1
        val dy = ceil(size / grid.stepY).toInt() + 1
        val firstColumn = max(0, component.minOf { it % grid.columns } - dx)
        val lastColumn = min(grid.columns - 1, component.maxOf { it % grid.columns } + dx)
        // Scans rows from dy above the component's top row to one row below it, and counts only
        // red samples whose positions also fall inside roi.
        val firstHeaderRow = component.minOf { it / grid.columns }
        var redSamples = 0
        for (row in max(0, firstHeaderRow - dy)..min(grid.rows - 1, firstHeaderRow + 1)) {
            for (column in firstColumn..lastColumn) {
                val index = row * grid.columns + column
                if (red[index] && roi.left <= grid.x[index] && grid.x[index] < roi.right &&
                    roi.top <= grid.y[index] && grid.y[index] < roi.bottom
                ) {
                    redSamples++
                }
            }
        }
        // The returned box is roi itself, which matchSmallBadges uses as both the yellow area and
        // the search area.
        return if (redSamples > 0) HeaderCandidate(roi, redSamples) else null
    }

    private fun matchSmallBadges(
        pixels: PixelReader,
        width: Int,
        height: Int,
        yellow: SpecialCardPixelBox,
        search: SpecialCardPixelBox,
        covered: List<SpecialCardPixelBox> = emptyList(),
    ): Pair<List<SpecialCardPixelBox>, Long> {
        // The matching area is the yellow box horizontally and the search band vertically, each
        // widened by 16 px so that windows centred near an edge still fit.
        val margin = 16
        val roi = SpecialCardPixelBox(
            max(0, yellow.left - margin), max(0, search.top - margin),
            min(width, yellow.right + margin), min(height, search.bottom + margin),
        )
        // Integral images of gray values, squared gray values and red pixel counts.
        val gray = IntArray(roi.width * roi.height)
        val integralWidth = roi.width + 1
        // The integral tables carry an extra zero row and column: entry (y + 1, x + 1) holds the
        // total over all pixels up to (x, y), built from the entry above plus the running row sum.
        val sums = LongArray(integralWidth * (roi.height + 1))
        val squares = LongArray(sums.size)
        val redSums = IntArray(sums.size)
        for (y in 0 until roi.height) {
            var rowSum = 0L
            var rowSquares = 0L
            var rowRed = 0
            for (x in 0 until roi.width) {
                val pixel = pixels[roi.left + x, roi.top + y]
                val value = gray(pixel)
                gray[y * roi.width + x] = value
                rowSum += value
                rowSquares += value.toLong() * value
                if (matchesRed(pixel)) rowRed++
                val point = (y + 1) * integralWidth + x + 1
                sums[point] = sums[point - integralWidth] + rowSum
                squares[point] = squares[point - integralWidth] + rowSquares
                redSums[point] = redSums[point - integralWidth] + rowRed
            }
        }
        val matches = mutableListOf<BadgeMatch>()
        var windows = 0L
        for (template in EagleBadgeTemplate.scaled) {
            val size = template.size
            val count = size * size
            // Only positions whose centre lies inside yellow horizontally, inside search
            // vertically and outside every covered box are scored.
            for (y in 0..roi.height - size) for (x in 0..roi.width - size) {
                val centreX = roi.left + x + size / 2.0
                val centreY = roi.top + y + size / 2.0
                if (centreX < yellow.left || centreX >= yellow.right || centreY < search.top || centreY >= search.bottom ||
                    covered.any { centreX >= it.left && centreX < it.right && centreY >= it.top && centreY < it.bottom }
                ) continue
                // windows counts scored positions. top, right, bottom and last are the table
                // indices of the window's four corners, so any sum over the window is last − right
                // − bottom + top.
                windows++
                val top = y * integralWidth + x
                val right = top + size
                val bottom = (y + size) * integralWidth + x
                val last = bottom + size
                val redCount = redSums[last] - redSums[right] - redSums[bottom] + redSums[top]
                // Requires at least 4 red pixels, or 4% of the window if that is more; a 20 px
                // template needs 16 of 400.
                if (redCount < max(4, ceil(count * 0.04).toInt())) continue
                val sum = sums[last] - sums[right] - sums[bottom] + sums[top]
                val squareSum = squares[last] - squares[right] - squares[bottom] + squares[top]
                // squareSum − sum²/count is count times the gray variance, so this requires a
                // standard deviation of at least 20 gray levels and skips flat windows.
                if (squareSum - sum.toDouble() * sum / count < count * 400.0) continue
                // dot first covers only the template's first prefixRows rows.
                var dot = 0.0
                for (py in 0 until template.prefixRows) {
                    for (px in 0 until size) {
                        dot += gray[(y + py) * roi.width + x + px] * template.weights[py * size + px]
                    }
                }
                val areaVariance = squareSum - sum.toDouble() * sum / count
                val norm = sqrt(areaVariance)
                val mean = sum.toDouble() / count
                // Upper bound of the score from the prefix rows; skip windows that cannot reach the threshold.
                val prefixBottom = (y + template.prefixRows) * integralWidth + x
                val prefixLast = prefixBottom + size
                val prefixSum = sums[prefixLast] - sums[right] - sums[prefixBottom] + sums[top]
                val prefixSquares = squares[prefixLast] - squares[right] - squares[prefixBottom] + squares[top]
                // prefixVariance is the squared deviation from the window mean over the prefix
                // rows, expanded as Σg² − 2·mean·Σg + n·mean²; the rest of areaVariance belongs to
                // the rows not yet read.
                val prefixVariance = prefixSquares - 2 * mean * prefixSum + template.prefixRows * size * mean * mean
                // The unread rows are credited with sqrt(remainingVariance) times
                // template.remainingNorm, with the mean terms switching from the prefix to the
                // total weight sum. The tiny 1e-12 and 1e-9 terms add slack, so rounding alone
                // does not reject a window at the threshold.
                val remainingVariance = max(0.0, areaVariance - prefixVariance) + areaVariance * 1e-12
                val score = dot - mean * template.prefixWeightSum +
                    sqrt(remainingVariance) * template.remainingNorm + mean * template.totalWeightSum
                if (score + norm * 1e-9 < 0.8 * norm) continue
                for (py in template.prefixRows until size) {
                    for (px in 0 until size) {
                        dot += gray[(y + py) * roi.width + x + px] * template.weights[py * size + px]
                    }
                }
                // The final score is the full dot product divided by norm, the square root of the
                // window's deviation energy.
                val finalScore = dot / norm
                if (finalScore >= 0.8) matches += BadgeMatch(
                    finalScore,
                    SpecialCardPixelBox(roi.left + x, roi.top + y, roi.left + x + size, roi.top + y + size),
                )
            }
        }
        val accepted = mutableListOf<SpecialCardPixelBox>()
        // Greedy suppression by score: a match is dropped if its centre lies closer to an accepted
        // box's centre than 0.4 times the sum of their widths, so two 20 px boxes must be at least
        // 16 px apart.
        matches.sortedByDescending { it.score }.forEach { match ->
            val appearanceCentre = ((match.box.left + match.box.right) / 2.0) to ((match.box.top + match.box.bottom) / 2.0)
            if (accepted.none {
                    hypot(appearanceCentre.first - (it.left + it.right) / 2.0, appearanceCentre.second - (it.top + it.bottom) / 2.0) <
                        0.4 * (match.box.width + it.width)
                }
            ) accepted += match.box
        }
        // Boxes are returned left to right, extended down by half their height rounded up (a 20 px
        // box becomes 30 px tall), paired with the number of windows scored.
        return accepted.sortedBy { it.left }.map {
            it.copy(bottom = min(height, it.bottom + (it.height + 1) / 2))
        } to windows
    }

    /**
     * One template hit with its score, used to order suppression.
     */
    private data class BadgeMatch(
        val score: Double,
        val box: SpecialCardPixelBox,
    )

    /**
     * Caps how many header candidates go through template matching per scan.
     */
    private const val MAX_HEADER_CANDIDATES = 32

    /**
     * Runs an 8-connected breadth-first fill on the grid mask, marking visited on enqueue so that
     * no sample enters twice. queue belongs to the caller and is reused, so the result is copied
     * out before the next call overwrites it.
     */
    private fun collectComponent(
        start: Int,
        mask: BooleanArray,
        visited: BooleanArray,
        columns: Int,
        rows: Int,
        queue: IntArray,
    ): IntArray {
        var head = 0
        var size = 0
        queue[size++] = start
        visited[start] = true
        while (head < size) {
            val index = queue[head++]
            val x = index % columns
            val y = index / columns
            for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                val candidateX = x + dx
                val candidateY = y + dy
                if (candidateX !in 0 until columns || candidateY !in 0 until rows) continue
                val next = candidateY * columns + candidateX
                if (mask[next] && !visited[next]) {
                    visited[next] = true
                    queue[size++] = next
                }
            }
        }
        return queue.copyOf(size)
    }

    private fun sampleGrid(width: Int, height: Int): Grid {
        // Caps the long side at 378 samples and scales the short side to match, with at least 1.
        // Example: 1920 by 1080 gives 378 columns, round(212.6) = 213 rows and steps of about 5.08
        // and 5.07 px; a long side under 378 gets one sample per pixel.
        val long = min(378, maxOf(width, height))
        val short = max(1, (long.toDouble() * min(width, height) / maxOf(width, height)).roundToInt())
        val columns = if (width >= height) long else short
        val rows = if (width >= height) short else long
        val stepX = width.toDouble() / columns
        val stepY = height.toDouble() / rows
        val x = IntArray(columns * rows)
        val y = IntArray(columns * rows)
        // Odd rows are shifted by half a step.
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                val index = row * columns + column
                // Each sample sits at the centre of its cell, and odd rows shift right by half a
                // step; clamping keeps the shifted last column inside the image.
                x[index] = ((((column + 0.5) * stepX) - 0.5) + if (row % 2 == 0) 0.0 else stepX / 2)
                    .roundToInt().coerceIn(0, width - 1)
                y[index] = (((row + 0.5) * stepY) - 0.5).roundToInt().coerceIn(0, height - 1)
            }
        }
        return Grid(columns, rows, stepX, stepY, x, y)
    }

    private fun gray(pixel: Int): Int {
        // Integer luma 0.299 R + 0.587 G + 0.114 B, rounded to nearest by adding 500 before
        // dividing by 1000; white gives 255.
        val r = pixel shr 16 and 0xff
        val g = pixel shr 8 and 0xff
        val b = pixel and 0xff
        return (r * 299 + g * 587 + b * 114 + 500) / 1_000
    }

    /**
     * Arguments in order are ranges for red, green and blue, the largest allowed spread between
     * the highest and lowest channel, then ranges for r − g, r − b and g − b.
     */
    private fun matchesYellow(pixel: Int): Boolean =
        matches(pixel, 231..255, 212..255, 118..200, 141, -24..43, 39..137, 42..102)

    private fun matchesRed(pixel: Int): Boolean =
        matches(pixel, 147..231, 20..97, 0..71, 219, 72..183, 92..215, 12..79)

    /**
     * A pixel matches only if all seven tests hold; negative lower bounds on the differences let
     * the second channel exceed the first.
     */
    private fun matches(
        pixel: Int,
        rr: IntRange,
        gr: IntRange,
        br: IntRange,
        maxDelta: Int,
        rg: IntRange,
        rb: IntRange,
        gb: IntRange,
    ): Boolean {
        val r = pixel shr 16 and 0xff
        val g = pixel shr 8 and 0xff
        val b = pixel and 0xff
        return r in rr && g in gr && b in br &&
            max(r, max(g, b)) - min(r, min(g, b)) <= maxDelta &&
            r - g in rg && r - b in rb && g - b in gb
    }
}
