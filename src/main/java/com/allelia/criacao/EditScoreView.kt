/*
 * Draws and edits a single melody line on a scrollable pitch-by-time grid, where each row is one
 * pitch step and each horizontal pixel is one duration tick. Five parallel lists hold the melody:
 * notes, intervals (ticks), texts (lyrics) and dots each have one entry per note, while offsets
 * has one more entry, starting with 0, where offsets[i + 1] is the width of note i. loadSong fills
 * the lists, the caller's touch handling calls addNote, onTap and applyEdit to change them, and
 * onDraw repaints labels, notes and bar lines from them. The screen size saved by onDraw is also
 * used to turn touch coordinates into pitches and note indexes.
 */
package com.allelia.criacao

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import com.allelia.data.Song
import com.allelia.learnsing.R
import kotlin.math.abs
import kotlin.math.pow

class EditScoreView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    // cons
    private val noteWhole = 1920
    private val noteHalf = noteWhole / 2
    private val noteQuarter = noteWhole / 4
    private val noteEighth = noteWhole / 8
    private val noteSixteenth = noteWhole / 16
    private val noteThirtySecond = noteWhole / 32
    private val noteSixtyFourth = noteWhole / 64

    // attrs
    private var menu = 0
    private var editText: EditText? = null // reference to the EditText
    /**
     * Horizontal scroll in steps; each step moves the view by 3840 / 4 = 960 pixels.
     */
    var posicao_horizontal = 0
    /**
     * Vertical scroll in rows; at 40 the top row shows pitch 56 - 40 = 16.
     */
    var posicao_vertical = 40
    /**
     * Index of the selected note, or -1 when none is selected; the dialog's OK button writes into
     * texts at this index.
     */
    var posicao_selecionada = -1

    private var intervals = arrayListOf<Int>()
    private var notes = arrayListOf<Int>()
    private var texts = arrayListOf<String>()
    private val dots = arrayListOf<Int>()
    /**
     * Starts with a single 0 so that offsets[i] summed up to i gives the x start of note i.
     */
    private val offsets = arrayListOf<Int>()

    private val blackPaint: Paint = Paint().apply { color = Color.BLACK }
    private val textPaint: Paint = Paint().apply { color = Color.BLACK }
    private val highlightPaint: Paint = Paint().apply { color = Color.RED; alpha = 150 }
    private val yellowPaint: Paint = Paint().apply { color = Color.YELLOW }
    private val grayPaint: Paint = Paint().apply { color = Color.GRAY; alpha = 180 }
    private val bluePaint: Paint = Paint().apply { color = Color.BLUE; alpha = 100 }
    private val lightPaint: Paint

    private val dialogBuilder: AlertDialog.Builder
    private val dialog: AlertDialog

    init {
        offsets.add(0)
        // The parsed value has a zero alpha byte, which is why alpha is set to 255 below.
        val lighterColor = "bbbbbb".toInt(radix = 16)
        lightPaint = Paint().apply {
            color = lighterColor
            alpha = 255
        }

        dialogBuilder = AlertDialog.Builder(context).apply {
            setView(LayoutInflater.from(context).inflate(R.layout.salvando, null))

            setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                texts[posicao_selecionada] = editText?.text.toString()
                invalidate()
            }
            setNegativeButton(context.getString(R.string.cancelar)) { _, _ -> }
        }

        dialog = dialogBuilder.create().apply {
            // Only the two buttons can close the dialog.
            setCancelable(false)
        }
    }


    /**
     * Draws a gray vertical line at the start of each note after the first and a yellow line at
     * the end of the last note. Entries of 0 add nothing and draw nothing. When the melody is
     * empty, the loop does not run and the yellow line sits at offsets[0], the centre of the view.
     */
    private fun drawBarLines(canvas: Canvas) {
        var currentOffset = 0
        var i = 0
        while (i < offsets.size - 1) {
            if (offsets[i] != 0) {
                currentOffset += offsets[i]
                // startX and endX are equal, so each line is vertical; x = half the width + start
                // tick - scroll.
                val startX = (canvas.width / 2f + currentOffset - posicao_horizontal * 3840.0 / 4).toFloat()
                val endX = (currentOffset + canvas.width / 2f - posicao_horizontal * 3840.0 / 4).toFloat()
                canvas.drawLine(startX, 0f, endX, canvas.height.toFloat(), grayPaint)
            }
            i++
        }
        val lastOffset = currentOffset + offsets[i]
        canvas.drawLine((canvas.width / 2f + lastOffset - posicao_horizontal * 3840.0 / 4).toFloat(), 0f,
                (lastOffset + canvas.width / 2f - posicao_horizontal * 3840.0 / 4).toFloat(), canvas.height.toFloat(), yellowPaint)
    }

    /**
     * For each note, finds its x span from the running offset sum, then its row from the pitch.
     * Negative notes are drawn at the vertical centre with no box. Other notes get a box, filled
     * blue when selected and red otherwise, plus the lyric in the row above it. In every case the
     * note's drawable and one "." per dot are placed 30 px apart.
     */
    private fun drawNotes(canvas: Canvas) {
        var currentOffset = 0
        var i = 0
        while (i < offsets.size - 1) {
            currentOffset += offsets[i]
            val resource = getNoteDrawable(i)
            val startX = (canvas.width / 2 + currentOffset - posicao_horizontal * 3840.0 / 4).toFloat()
            val endX = (canvas.width / 2 + currentOffset + intervals[i] - posicao_horizontal * 3840.0 / 4).toFloat()
            if (notes[i] < 0) {
                val startY = canvas.height / 2f
                val endY = 40 + startY
                resource?.setBounds(startX.toInt(), startY.toInt(), startX.toInt()+30, endY.toInt())
                resource?.draw(canvas)
                var xdot = startX.toInt() + 30 + 1
                var j = dots[i]
                while (j > 0) {
                    canvas.drawText(".", xdot.toFloat(), ((endY - startY) / 2 + startY).toInt().toFloat(), textPaint)
                    xdot += 30
                    j--
                }
                i++
                continue
            }
            // Row height is a tenth of the height. Pitch p starts at row 56 - p -
            // posicao_vertical; for example, pitch 14 with scroll 40 is at row 2.
            val startY = (56 - notes[i]) * (screenHeight / 10f) - posicao_vertical.toFloat() * canvas.height / 10f
            val endY = ((56 - notes[i]) * (screenHeight / 10f) + canvas.height / 10f - posicao_vertical * (canvas.height / 10f))
            // The blue selection is hidden while menu 2 is active.
            if (i < texts.size && posicao_selecionada == i && menu != 2) {
                if (!texts[i].equals("", ignoreCase = true)) {
                    canvas.drawRect(startX, startY - canvas.height / 10f + 1, endX, startY, lightPaint)
                }
                canvas.drawText(texts[i], startX, startY - 2, textPaint)
                canvas.drawRect(startX, startY, endX, endY, bluePaint)
                // The 41 px drawable is centred vertically inside the row box.
                resource?.setBounds(startX.toInt(), ((endY - startY) / 2 + startY - 20).toInt(), startX.toInt()+30, ((endY - startY) / 2 + startY + 21).toInt())
                resource?.draw(canvas)
                var xdot = startX.toInt() + 30 + 1
                var j = dots[i]
                while (j > 0) {
                    canvas.drawText(".", xdot.toFloat(), ((endY - startY) / 2f + startY).toInt().toFloat(), textPaint)
                    xdot += 30
                    j--
                }
            } else {
                if (i < texts.size && !texts[i].equals("", ignoreCase = true)) {
                    canvas.drawRect(startX, startY - canvas.height / 10f + 1, endX, startY, lightPaint)
                }
                if (i < texts.size) canvas.drawText(texts[i], startX, startY - 2, textPaint)
                canvas.drawRect(startX, startY, endX, endY, highlightPaint)
                resource?.setBounds(startX.toInt(), ((endY - startY) / 2 + startY - 20).toInt(), startX.toInt()+30, ((endY - startY) / 2 + startY + 21).toInt())
                resource?.draw(canvas)
                var xdot = startX.toInt() + 30 + 1
                var j = dots[i]
                while (j > 0) {
                    canvas.drawText(".", xdot.toFloat(), ((endY - startY) / 2 + startY).toInt().toFloat(), textPaint)
                    xdot += 30
                    j--
                }
            }
            i++
        }
    }

    /**
     * Chooses the drawable from the undotted length, so a quarter with one dot (720 ticks) maps
     * through getDuration to 480 and gets the quarter image. Negative notes use the n7–n12 set and
     * the others use n1–n6. Any length other than whole through thirty-second returns null, and
     * then nothing is drawn.
     */
    private fun getNoteDrawable(i: Int): Drawable? {
        val dotCount = dots[i]
        var duration = intervals[i].toDouble()
        val noteValue = notes[i]
        if (dotCount > 0) duration = getDuration(i)
        return if (noteValue < 0) {
            when (duration.toInt()) {
                noteWhole -> ResourcesCompat.getDrawable(resources, R.drawable.n7, null)
                noteHalf -> ResourcesCompat.getDrawable(resources, R.drawable.n8, null)
                noteQuarter -> ResourcesCompat.getDrawable(resources, R.drawable.n9, null)
                noteEighth -> ResourcesCompat.getDrawable(resources, R.drawable.n10, null)
                noteSixteenth -> ResourcesCompat.getDrawable(resources, R.drawable.n11, null)
                noteThirtySecond -> ResourcesCompat.getDrawable(resources, R.drawable.n12, null)
                else -> null
            }
        } else {
            when (duration.toInt()) {
                noteWhole -> ResourcesCompat.getDrawable(resources, R.drawable.n1, null)
                noteHalf -> ResourcesCompat.getDrawable(resources, R.drawable.n2, null)
                noteQuarter -> ResourcesCompat.getDrawable(resources, R.drawable.n3, null)
                noteEighth -> ResourcesCompat.getDrawable(resources, R.drawable.n4, null)
                noteSixteenth -> ResourcesCompat.getDrawable(resources, R.drawable.n5, null)
                noteThirtySecond -> ResourcesCompat.getDrawable(resources, R.drawable.n6, null)
                else -> null
            }
        }
    }

    /**
     * Snaps the touch to a row and converts it to a pitch. It then selects the note under x and
     * applies the menu action: 2 deletes, 3 duplicates with an empty lyric, 4 sets the pitch, 5
     * cycles dots, and 1 opens the lyric editor. Touches outside pitches 0..55, before the first
     * note or past the last note leave nothing selected.
     */
    fun onTap(x: Float, touchY: Float, menu: Int) {
        var y = touchY
        // Example: with a row height of 100, a scroll of 40 and touchY 250, y becomes 200 and then
        // 4200, which gives pitch 56 - 42 = 14.
        y -= y % (screenHeight / 10f) //arredonta para baixo
        y += posicao_vertical * (screenHeight / 10f)
        if (Math.round(56 - y / (screenHeight / 10f)) < 56 && Math.round(
                56 - y / (screenHeight / 10f)
            ) > -1
        ) {
            posicao_selecionada = -1
            var currentOffset = 0
            var i = 0
            while (i < offsets.size) {
                currentOffset += offsets[i]
                // Stops at the first note boundary to the right of the touch, so the note that was
                // hit is the previous index.
                if (x + posicao_horizontal * 3840.0 / 4 < currentOffset + screenWidth / 2f) {
                    posicao_selecionada = i - 1
                    break
                } else {
                    i++
                }
            }
            if (offsets.size < 2 || posicao_selecionada == -1) return
            when (menu) {
                2 -> {
                    // The offsets index is one higher because offsets[0] is the leading 0.
                    offsets.removeAt(posicao_selecionada + 1)
                    notes.removeAt(posicao_selecionada)
                    intervals.removeAt(posicao_selecionada)
                    texts.removeAt(posicao_selecionada)
                    dots.removeAt(posicao_selecionada)
                }
                3 -> {
                    // Inserting at the same indexes in every list keeps the one-extra-offset
                    // alignment.
                    offsets.add(posicao_selecionada + 1, offsets[posicao_selecionada + 1])
                    notes.add(posicao_selecionada, notes[posicao_selecionada])
                    intervals.add(posicao_selecionada, intervals[posicao_selecionada])
                    dots.add(posicao_selecionada, dots[posicao_selecionada])
                    texts.add(posicao_selecionada, "")
                }
                4 -> notes[posicao_selecionada] = Math.round(56 - y / (screenHeight / 10f))
                5 -> {
                    // Starts from the undotted length and cycles the dots 0→1→2→0. For example, a
                    // quarter goes 480 → 720 (480 + 240) → 840 (480 + 240 + 120) → 480.
                    var duration = getDuration(posicao_selecionada)
                    dots[posicao_selecionada] = (dots[posicao_selecionada] + 1) % 3
                    var j = dots[posicao_selecionada]
                    var aux = duration
                    while (j > 0) {
                        aux /= 2.0
                        duration += aux
                        j--
                    }
                    val intDuration = duration.toInt()
                    intervals[posicao_selecionada] = intDuration
                    offsets[posicao_selecionada + 1] = intDuration
                    invalidate()
                }
                1 -> {
                    // Negative notes take no lyric.
                    if (notes[posicao_selecionada] < 0) return
                    // The EditText is looked up after show() because the dialog's content view is
                    // only in place once the dialog is shown.
                    dialog.show()

                    editText = dialog.findViewById(R.id.nome_salvar)
                    editText?.hint = ""
                    editText?.setText(texts[posicao_selecionada])
                    editText?.setLines(1)
                    // the selection is kept while the lyric dialog is open
                    return
                }
            }
            posicao_selecionada = -1
        }
    }

    /**
     * Takes the first group of notes, durations and lyrics from the song and derives dots and
     * widths from each duration. It appends to dots and offsets, so they only line up with the
     * notes when the view still holds just the initial offset. Returns false if any duration is
     * not a plain length or a plain length with one or two dots; such a duration gets 0 dots.
     */
    fun loadSong(song: Song): Boolean {
        notes = song.getNoteGroups()[0]
        intervals = song.getDurationTicks()[0]
        var rhythmError = true
        for (interval in intervals) {
            val dotCount = getDotCount(interval)
            if (dotCount >= 0) {
                dots.add(dotCount)
            } else {
                dots.add(0)
                rhythmError = false
            }
            offsets.add(interval)
        }
        texts = song.getLyricGroups()[0]
        return rhythmError
    }

    /**
     * Undoes the dots: divides by 1, 1.5 or 1.75 for 0, 1 or 2 dots, so 840 with 2 dots gives 480.
     */
    fun getDuration(i: Int): Double { //aplica ponto
        var dots = dots[i]
        var aux = 0.5
        var duration = 1.0
        while (dots > 0) {
            duration += aux
            aux /= 2.0
            dots--
        }
        return intervals[i] / duration
    }

    fun get_intervalos(): ArrayList<Int> = intervals

    fun get_notas(): ArrayList<Int> = notes

    fun get_text(): ArrayList<String> = texts

    /**
     * Draws a horizontal line at each row boundary. The label for pitch 57 - posicao_vertical - i
     * is centred in the row above line i, which matches the rows used by drawNotes. The left
     * margin is the width of a view in the hosting Activity, so the context must be an Activity.
     */
    fun drawNoteLabels(canvas: Canvas) {
        val noteHeight = canvas.height / 10f
        var i = 0
        while (true) {
            val noteHeightPosition = i * noteHeight
            if (!(noteHeightPosition < canvas.height)) return
            canvas.drawLine(0f, noteHeightPosition, canvas.width.toFloat(), noteHeightPosition, blackPaint)
            val noteName = getNoteName(57 - posicao_vertical - i)
            if (57 - posicao_vertical - i < 56) {
                val leftMargin = (context as Activity).findViewById<View>(R.id.setas_esquerda).width
                canvas.drawText(noteName, leftMargin.toFloat(), noteHeightPosition - noteHeight / 2 + textPaint.textSize / 2f, textPaint)
            }
            i++
        }
    }

    /**
     * Pitch 0 maps to F2: (0 + 5) % 12 = 5 gives F, and 5 / 12 + 2 gives octave 2. Pitch 7 maps to
     * C3. Negative pitches return an empty string.
     */
    fun getNoteName(note: Int): String {
        if (note < 0) return ""
        val noteList = note + 5
        var noteName = ""
        when (noteList % 12) {
            0 -> noteName = "C"
            1 -> noteName = "C#"
            2 -> noteName = "D"
            3 -> noteName = "D#"
            4 -> noteName = "E"
            5 -> noteName = "F"
            6 -> noteName = "F#"
            7 -> noteName = "G"
            8 -> noteName = "G#"
            9 -> noteName = "A"
            10 -> noteName = "A#"
            11 -> noteName = "B"
        }
        val octave = noteList / 12 + 2
        return noteName + octave
    }

    /**
     * Tries 0, 1 and then 2 dots, dividing by 1, 1.5 and 1.75, until the result is a plain length.
     * For example, 720 gives 1 dot and 840 gives 2 dots, while 100 reaches 3 tries and returns -1.
     * The divisions here are exact for these values, so comparing doubles with == matches.
     */
    fun getDotCount(intervalo: Int): Int {
        var intervaloAux = intervalo.toDouble()
        var dotSum = 0.0
        var dots = 0

        // each dot adds half of the previous addition: 1.5, 1.75, ...
        while (dots < 3 && (!(intervaloAux == noteWhole.toDouble()
                    || intervaloAux == noteHalf.toDouble()
                    || intervaloAux == noteQuarter.toDouble()
                    || intervaloAux == noteEighth.toDouble()
                    || intervaloAux == noteSixteenth.toDouble()
                    || intervaloAux == noteThirtySecond.toDouble()
                    || intervaloAux == noteSixtyFourth.toDouble()))
        ) {
            dots++
            dotSum += 1 / 2.0.pow(dots)
            intervaloAux = intervalo / (1 + dotSum)
        }
        return if (dots == 3) -1 else dots
    }

    /**
     * The interval parameter is a length code: code k means 1920 / 2^(k - 1) ticks, so 1 is a
     * whole and 3 is a quarter. If the touch lands on a note, that note is selected and its tick
     * length is returned. A touch before the first note returns the code unchanged. A touch past
     * the end appends a note with that code, unless the code is -1.
     */
    fun addNote(x: Float, touchY: Float, intervalo: Int, menu: Int): Int {
        var interval = intervalo
        var y = touchY
        y -= y % (screenHeight / 10f) //arredonta para baixo
        y += posicao_vertical * (screenHeight / 10f)
        if (Math.round(56 - y / (screenHeight / 10f)) < 56 && Math.round(
                56 - y / (screenHeight / 10f)
            ) > -1
        ) {
            var currentOffset = 0
            var i = 0
            while (i < offsets.size) {
                currentOffset += offsets[i]
                if (x + posicao_horizontal * 3840.0 / 4 < currentOffset + screenWidth / 2f) {
                    posicao_selecionada = i - 1
                    if (posicao_selecionada >= 0) interval = intervals[posicao_selecionada]
                    return interval
                } else {
                    i++
                }
            }
            if (interval == -1) return interval
            if (currentOffset + screenWidth / 2f <= x + posicao_horizontal * 3840.0 / 4) {
                posicao_selecionada = -1

                // 3840 / 2^k gives the same width as the tick length below; for code 3 both are
                // 480.
                offsets.add((3840 / 2.0.pow(interval.toDouble())).toInt())

                texts.add("")

                when (menu) {
                    // Menu 1 stores the pitch as a negative value; pitch 0 becomes -1 because -0
                    // would not be negative.
                    1 -> if (Math.round(56 - y / (screenHeight / 10f)) == 0) {
                        notes.add(-1)
                    } else {
                        notes.add(-Math.round(56 - y / (screenHeight / 10f)))
                    }
                    0 -> notes.add(Math.round(56 - y / (screenHeight / 10f)))
                }
                intervals.add((noteWhole * (1 / 2.0.pow((interval - 1).toDouble()))).toInt())
                dots.add(0)
            }
        }
        return interval
    }

    /**
     * Works only on the selected note. Menu 0 sets the length from the code and makes the pitch
     * positive. Menu 1 sets the length and makes the pitch negative. Menu 2 with code 5 cycles the
     * dots the same way onTap menu 5 does. Both length changes clear the dots.
     */
    fun applyEdit(intervalo: Int, menu: Int) { //altera só o que ja existe
        if (posicao_selecionada == -1) return
        when (menu) {
            0 -> {
                offsets[posicao_selecionada + 1] =
                    (3840 / 2.0.pow(intervalo.toDouble())).toInt()
                if (notes[posicao_selecionada] < 0)
                    notes[posicao_selecionada] = -notes[posicao_selecionada]
                intervals[posicao_selecionada] = (noteWhole * (1 / 2.0.pow((intervalo - 1).toDouble()))).toInt()
                dots[posicao_selecionada] = 0
            }
            1 -> {
                offsets[posicao_selecionada + 1] = (3840 / 2.0.pow(intervalo.toDouble())).toInt()
                if (notes[posicao_selecionada] != 0)
                    notes[posicao_selecionada] = -abs(notes[posicao_selecionada])
                else
                    notes[posicao_selecionada] = -1
                intervals[posicao_selecionada] = (noteWhole * (1 / 2.0.pow((intervalo - 1).toDouble()))).toInt()
                dots[posicao_selecionada] = 0
            }
            // The dot button (5) cycles the selected note's dots, from its own undotted length.
            2 -> if (intervalo == 5)
            {
                // plain is the undotted length, and each dot adds plain / 2^j; for example, 480
                // with 2 dots gives 480 + 240 + 120 = 840.
                val plain = getDuration(posicao_selecionada)
                dots[posicao_selecionada] = (dots[posicao_selecionada] + 1) % 3
                var duration = plain
                var j = dots[posicao_selecionada]
                while (j > 0) {
                    duration += plain / 2.0.pow(j.toDouble())
                    j--
                }
                intervals[posicao_selecionada] = duration.toInt()
                offsets[posicao_selecionada + 1] = duration.toInt()
            }
        }
        invalidate()
    }

    public override fun onDraw(canvas: Canvas) {
        // Stores the size for onTap, addNote and drawNotes. It lives in the companion, so it is
        // shared by every instance.
        screenWidth = canvas.width
        screenHeight = canvas.height
        textPaint.textSize = canvas.height / 20f
        textPaint.alpha = 160
        drawNoteLabels(canvas)
        drawNotes(canvas)
        // Bar lines are drawn last, so they stay on top of the note boxes.
        drawBarLines(canvas)
    }

    fun set_menu(i: Int) {
        // The menu value only changes drawing here: menu 2 hides the blue selection highlight.
        menu = i
    }

    companion object {
        private var screenWidth = 0
        private var screenHeight = 0
    }
}
