/*
 * Edits a melody as a scrolling grid of pitch rows, ten per screen, with each note drawn as a
 * horizontal bar whose width is its duration. Four parallel lists hold each note's pitch (negative
 * for a rest), duration exponent, text label and pixel length. Touch methods map screen
 * coordinates, offset by Crie's scroll values, to a note index and pitch, and then edit the lists.
 * onDraw repaints from the lists and stores the canvas size in the static screen fields that the
 * touch math reads, so a draw must come before touches are handled.
 */
package com.allelia.criacao;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.allelia.learnsing.LearnBasic;
import com.allelia.learnsing.R;

import java.util.ArrayList;

public class Linhas extends View {

	/**
	 * Exponent per note: its pixel length is base / 2^value, so 0 gives base and 2 gives base / 4.
	 */
	private ArrayList<Integer> octaves = new ArrayList<Integer>();
	/**
	 * Pitch row index per note, 0 to 55. A rest stores the negated pitch, or -1 when the pitch is
	 * 0, because -0 would not read as negative.
	 */
	private ArrayList<Integer> notes = new ArrayList<Integer>();
	/**
	 * Holds one extra leading entry, added in the constructor, so note i's length is lengths[i+1],
	 * and summing lengths[0..i] gives note i's start offset.
	 */
	private ArrayList<Integer> lengths = new ArrayList<Integer>();
	private ArrayList<String> labels = new ArrayList<String>();
	// Tamanho da tela
	public static int screenHeight, screenWidth;
	// BASE: SEMIBREVE
	private static double base = LearnBasic.screenScale * 120.0F * 5.0F * 0.5;
	/**
	 * Index into notes, or -1 when none. The OK button of the label dialog writes to this index.
	 */
	public int selected = -1;
	private AlertDialog dialog;
	private AlertDialog.Builder dialogBuilder;
	private EditText nomeTag;
	private int menuMode;
	
	// PAINTS
	private Paint linhas = new Paint();
	private Paint textos = new Paint();
	private Paint keys = new Paint();
	private Paint grids = new Paint();
	private Paint gridsRef = new Paint();
	private Paint selText = new Paint();
	private Paint preto = new Paint();

	@SuppressLint("InflateParams")
	public Linhas(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater;

		linhas.setColor(Color.BLACK);

		textos.setColor(Color.BLACK);
		
		keys.setColor(Color.RED);
		keys.setAlpha(150);

		gridsRef.setColor(Color.YELLOW);

		grids.setColor(Color.GRAY);
		grids.setAlpha(180);

		selText.setColor(Color.BLUE);
		selText.setAlpha(100);

		// Leading zero entry that keeps lengths one longer than the other lists. The index math in
		// every method depends on this offset.
		lengths.add(0);
		
		// The parsed hex value has no alpha byte, so setAlpha(255) is needed to make it opaque.
		preto.setColor(Integer.parseInt("bbbbbb", 16));
		preto.setAlpha(255);

		dialogBuilder = new AlertDialog.Builder(context);

		inflater = LayoutInflater.from(context);
		dialogBuilder.setView(inflater.inflate(R.layout.salvando, null));
		
		dialogBuilder.setPositiveButton(context.getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// set labels
						labels.set(selected, nomeTag.getText().toString());
						invalidate();
					}
				});
		dialogBuilder.setNegativeButton(context.getString(R.string.cancelar),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
		dialog = dialogBuilder.create();
		// Not cancelable, so only the two buttons can close the label dialog.
		dialog.setCancelable(false);
	}

	/**
	 * Draws a grey line at the end of each note except the last, and a yellow line at the end of
	 * the melody. Zero lengths, such as the leading entry, are skipped. On an empty melody, the
	 * yellow line falls at the screen centre.
	 */
	private void drawGrid(Canvas canvas) {
		int timeSum = 0;
		int i = 0;
		for (i = 0; i < lengths.size() - 1; i++) {
			if (lengths.get(i) != 0) {
				timeSum += lengths.get(i);
				canvas.drawLine((float) (timeSum + canvas.getWidth() / 2f
						- Crie.scrollX * base / 4), 0, (float) (timeSum
						+ canvas.getWidth() / 2f - Crie.scrollX * base / 4),
						canvas.getHeight(), grids);
			}
		}
		// Here i equals lengths.size() - 1, so the final length is added and timeSum becomes the
		// melody's total length.
		timeSum += lengths.get(i);
		canvas.drawLine(
				(float) (timeSum
						+ canvas.getWidth() / 2f
						- Crie.scrollX * base / 4),
				0,
				(float) (timeSum
						+ canvas.getWidth() / 2f
						- Crie.scrollX * base / 4),
				canvas.getHeight(),
				gridsRef);
	}

	private void drawNotes(Canvas canvas) {
		int timeSum = 0;
		for (int i = 0; i < lengths.size() - 1; i++) {
			timeSum += lengths.get(i);
			if (notes.get(i) >= 0) {
				int x;
				float y;

				x = (canvas.getWidth() / 2 + timeSum);
				// Row top for this pitch. A note occupies the band from y to y + height / 10, the
				// same row that handleTouch maps back to this pitch.
				y = (56 - notes.get(i))
						* (screenHeight / 10f)
						- (float) Crie.scrollY * canvas.getHeight() / 10f;

				// Destacar a nota selecionada
				if (selected == i && menuMode != 2) {
					// Labelled notes get a filled box in the row above them to hold the text.
					if (!labels.get(i).equalsIgnoreCase(""))
							canvas.drawRect(
							(float) (x - (Crie.scrollX * base / 4)),
							y - (canvas.getHeight() / 10f) + 1,
							(float) (x + base
									/ Math.pow(2, octaves.get(i)) - (Crie.scrollX * base / 4)),
							y,
							preto);
					canvas.drawText(
							labels.get(i),
							(float) (x - (Crie.scrollX * base / 4)),
							y - 2, textos);
					canvas.drawRect(
							(float) (x - (Crie.scrollX * base / 4)),
							y,
							(float) (x + base
									/ Math.pow(2, octaves.get(i)) - (Crie.scrollX * base / 4)),
							(56 - notes
									.get(i)) * (screenHeight / 10f)
									+ (canvas.getHeight() / 10f)
									- (Crie.scrollY * (canvas.getHeight() / 10f)),
							selText);
				} else {
					if (!labels.get(i).equalsIgnoreCase(""))
							canvas.drawRect(
							(float) (x - (Crie.scrollX * base / 4)),
							y - (canvas.getHeight() / 10f) + 1,
							(float) (x + base
									/ Math.pow(2, octaves.get(i)) - (Crie.scrollX * base / 4)),
							y,
							preto);
					canvas.drawText(
							labels.get(i),
							(float) (x - (Crie.scrollX * base / 4)),
							y - 2, textos);
					canvas.drawRect(
							(float) (x - (Crie.scrollX * base / 4)),
							y,
							(float) (x + base
									/ Math.pow(2, octaves.get(i)) - (Crie.scrollX * base / 4)),
							(56 - notes
									.get(i)) * (screenHeight / 10f)
									+ (canvas.getHeight() / 10f)
									- (Crie.scrollY * (canvas.getHeight() / 10f)),
							keys);
				}
			}
		}
	}

	/**
	 * Finds the note under x and applies the action given by state: 4 sets its pitch to the
	 * touched row, 2 deletes it, 1 opens the label dialog, and 3 inserts a copy before it. Any
	 * other state only clears selected.
	 */
	public void handleTouch(float x, float y, int state) {
		// Snaps y to the top of the touched row and converts it to content coordinates. For
		// example, with a row height of 100, y = 250 and scrollY = 3, y becomes 500, which gives
		// pitch 56 - 5 = 51.
		y = y - (y % (Linhas.screenHeight / 10f))
				+ Crie.scrollY * (Linhas.screenHeight / 10f);
		if (!(Math.round(56f - y / (Linhas.screenHeight / 10f)) >= 56
				|| Math.round(56f - y / (Linhas.screenHeight / 10f)) <= -1)) {
			int timeSum = 0;
			selected = -1;
			for (int i = 0; i < lengths.size(); i++) {
				timeSum += lengths.get(i);
				if (x
						+ Crie.scrollX
								* base / 4 < timeSum
						+ Linhas.screenWidth / 2f) {
					// After lengths[i] is added, timeSum is the end of note i - 1, so the first
					// end past x identifies that note. A touch before the melody starts gives -1.
					selected = i - 1;
					break;
				}
			}

			if (lengths.size() < 2 || selected == -1) {
				return;
			}

			switch (state) {
			// Change pitch
			case 4:
				notes.set(selected, Math.round(56f - y / (Linhas.screenHeight / 10f)));
				selected = -1;
				break;
			// Delete sound
			case 2:
				// Note selected's length is at selected + 1 because of the leading zero.
				lengths.remove(selected + 1);
				notes.remove(selected);
				octaves.remove(selected);
				labels.remove(selected);
				selected = -1;
				break;
			// Edit text
			// (pop-up que define o texto)
			case 1:
				// cancel if clicked pause
				if (notes.get(selected) < 0) {
					return;  
				}
				// The EditText is looked up after show() so that the dialog's inflated view
				// exists.
				dialog.show();
				// get textfield
				nomeTag = (EditText) dialog.findViewById(R.id.nome_salvar);
				nomeTag.setHint("");
				// retornar nome antigo
				nomeTag.setText(labels.get(selected));
				nomeTag.setLines(1);
				break;
			// Duplicate note
			case 3:
				// The copy is inserted at selected with an empty label, so the original moves to
				// selected + 1 and keeps its text.
				lengths.add(selected + 1, lengths.get(selected + 1));
				notes.add(selected, notes.get(selected));
				octaves.add(selected, octaves.get(selected));
				labels.add(selected, "");
				selected = -1;
				break;
			default:
				selected = -1;
				break;
			}
		}
	}

	/**
	 * Appends the song's rows to the current lists in order, so any existing notes stay in place.
	 * A missing text entry becomes an empty label.
	 */
	public void setMelody(Song song) {
		for (int i = 0; i < song.notes.length; i++) {
			for (int j = 0; j < song.notes[i].length; j++) {
				notes.add(song.notes[i][j]);
				octaves.add(song.intervals[i][j]);
				if (song.text.length > i && song.text[i].length > j)
					labels.add(song.text[i][j]);
				else labels.add("");
				lengths.add((int) (base / Math
						.pow(2, song.intervals[i][j])));
			}
		}
	}

	public void drawPitchLabels(Canvas canvas) {
		float step = canvas.getHeight() / 10f;
		for (int y = 0; (step * y) < canvas.getHeight(); y++) {
			canvas.drawLine(0, (step * y), canvas.getWidth(), (step * y),
					linhas);
			// The baseline of line y lies at the bottom of the row holding pitch 57 - scrollY - y,
			// so each name sits inside its own row.
			String note = this.noteName(57 - Crie.scrollY - y);
			if ((57 - Crie.scrollY - y) < 56) {
				canvas.drawText(note, canvas.getWidth() / 2f, (step * y),
						textos);
			}
		}
	}

	public int[][] get_intervalos() {
		int[][] aux = new int[1][octaves.size()];
		for (int i = 0; i < octaves.size(); i++) {
			aux[0][i] = octaves.get(i);
		}
		return aux;

	}

	/**
	 * Rests are exported as -1, so their stored pitch is not included.
	 */
	public int[][] get_notas() {
		int[][] aux = new int[1][notes.size()];
		for (int i = 0; i < notes.size(); i++) {
			// pause
			if (notes.get(i) < 0) {
				aux[0][i] = -1;
			}
			// normal note
			else {
				aux[0][i] = notes.get(i);
			}
		}
		return aux;
	}

	public String[][] get_text() {
		String[][] aux = new String[1][labels.size()];
		for (int i = 0; i < labels.size(); i++) {
				aux[0][i] = labels.get(i);
		}
		return aux;
	}

	/**
	 * Reshapes the selected note: mode 0 makes it a sounding note, restoring the pitch with abs,
	 * and mode 1 makes it a rest by negating the pitch. Both modes set its length from interval.
	 */
	public void updateSelected(int interval, int modo) {

		if (selected == -1) {
			return;
		}
		switch (modo) {
		// La nota
		case 0:
			lengths.set(
					selected + 1,
					(int) (base / Math.pow(2,
							interval)));
			notes.set(
					selected,
					Math.abs(notes.get(selected)));
			octaves.set(selected, interval);
			break;
		// Silencio
		case 1:
			lengths.set(
					selected + 1,
					(int) (base / Math.pow(2,
							interval)));
			if (notes.get(selected) == 0) {
				notes.set(selected, -1);
			} else {
				notes.set(selected,
						-Math.abs(notes.get(selected)));
			}
			octaves.set(selected, interval);
			break;
		}
		invalidate();
	}

	/**
	 * The name comes from (w + 5) % 12 and the octave from (w + 5) / 12 + 2. For example, w = 7
	 * gives n = 12, which is "C3".
	 */
	public String noteName(int w) {
		String aux = new String();
		if (w < 0)
			return "";
		int n = w + 5;
		switch (n % 12) {
		case 0:
			aux = "C";
			break;
		case 1:
			aux = "C#";
			break;
		case 2:
			aux = "D";
			break;
		case 3:
			aux = "D#";
			break;
		case 4:
			aux = "E";
			break;
		case 5:
			aux = "F";
			break;
		case 6:
			aux = "F#";
			break;
		case 7:
			aux = "G";
			break;
		case 8:
			aux = "G#";
			break;
		case 9:
			aux = "A";
			break;
		case 10:
			aux = "A#";
			break;
		case 11:
			aux = "B";
			break;
		}
		return aux + Integer.toString(((n / 12) + 2));
	}

	/**
	 * Returns the exponent of the note under the touch, or intervalo when there is none. An
	 * intervalo of -1 only queries. Otherwise a note or rest is appended, but only when the touch
	 * lies past the melody's end. The method also sets selected and does not redraw.
	 */
	public int addNoteAt(float x, float y, int intervalo, int modo) {
		// last note default
		int last = intervalo;

		y = y - (y % (Linhas.screenHeight / 10f))
				+ Crie.scrollY * (Linhas.screenHeight / 10f);
		if (Math.round(56f - y / (Linhas.screenHeight / 10f)) >= 56
				|| Math.round(56f - y / (Linhas.screenHeight / 10f)) <= -1)
			return last;

		int timeSum = 0;
		for (int i = 0; i < lengths.size(); i++) {
			timeSum += lengths.get(i);
			if (x + Crie.scrollX
							* base / 4 < timeSum + Linhas.screenWidth / 2f) {
				selected = i - 1;
				if (selected >= 0)
					last = octaves.get(selected);
				break;
			}
		}

		if (intervalo == -1)
			return last;

		// This holds only when the loop did not break, so that timeSum is the full length.
		if (timeSum + Linhas.screenWidth / 2f <= x + Crie.scrollX
				* base / 4) {
			selected = -1;
			lengths.add((int) (base / Math.pow(2,
					intervalo)));
			// sem texto nova
			labels.add("");
			if (modo == 0) {
				notes.add(Math.round(56f
						- (y) / (Linhas.screenHeight / 10f)));
			} else if (modo == 1) {
				if (Math.round(56f - (y)
						/ (Linhas.screenHeight / 10f)) == 0) {
					notes.add(-1);
				} else
					notes.add(-Math.round(56f
							- (y) / (Linhas.screenHeight / 10f)));
			}
			octaves.add(intervalo);
		}
		return last;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Touch handling reads these static sizes, so they stay stale until the next draw.
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		textos.setTextSize(canvas.getHeight() / 20f);
		textos.setAlpha(160);

		this.drawPitchLabels(canvas);
		this.drawNotes(canvas);

		// desenhar linhas de divisão
		this.drawGrid(canvas);
	}

	/**
	 * A value of 2 turns off the highlight of the selected note in drawNotes.
	 */
	public void set_menu(int menuMode) {
		this.menuMode = menuMode;
	}
}
