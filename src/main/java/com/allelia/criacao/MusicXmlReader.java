/*
 * Turns a MusicXML score into songs. read chooses zip or plain XML handling from the MIME type or
 * name suffix, extracts the score from a zip into app storage, then walks the DOM part by part.
 * For each staff it collects pitch numbers (stepToSemitone plus alter and octave), durations and
 * lyrics, merging tied notes. After each part, toSong packs every staff into a Song with durations
 * scaled to ticks. Divisions, time signature and tie state live in locals that carry over between
 * parts.
 */
package com.allelia.criacao;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.allelia.data.Song;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads a MusicXML score (.xml, .musicxml or zipped .mxl) into songs: one per staff of each part. */
public class MusicXmlReader {

	/**
	 * Set by read before any extraction and used by extractEntry and the later file lookup; being
	 * static, it holds the last context passed to read.
	 */
	static Context appContext;

	/**
	 * Semitone offset of a step letter from F: G, A and B lie 2, 4 and 6 above, E, D and C lie 1,
	 * 3 and 5 below. read adds the alter value and 12 per octave above octave 2, so C in octave 4
	 * gives -5 + 24 = 19 and F in octave 2 gives 0. Any other letter counts as F; a null step
	 * makes the switch throw.
	 */
	public static int stepToSemitone(String step) {
		switch (step) {
			case "E":
				return -1;
			case "D":
				return -3;
			case "C":
				return -5;
			case "B":
				return 6;
			case "A":
				return 4;
			case "G":
				return 2;
			case "F":
			default:
				return 0;
		}
	}

	/**
	 * Copies only the current entry, since read() returns -1 at the end of that entry and not of
	 * the archive. The file goes to the app's private files dir under the entry name. Needs
	 * appContext set first, which read does. zis is left open for the caller.
	 */
	private static void extractEntry(ZipInputStream zis, String extractTo) throws IOException {
		// MODE_PRIVATE replaces any file already stored under the same name, so two entries with
		// one bare name leave only the later one.
		try (BufferedOutputStream bos = new BufferedOutputStream(appContext.openFileOutput(extractTo, Context.MODE_PRIVATE))) {
			byte[] quartoKB = new byte[4096];

			// Each read fills up to 4096 bytes and c is the count actually filled, so only that
			// many are written.
			for (int c; (c = zis.read(quartoKB)) != -1; ) {
				bos.write(quartoKB, 0, c);
			}
		}
	}

	/**
	 * Maps the resolver's MIME type back to an extension; when this yields null, read falls back
	 * on the name suffix.
	 */
	public static String getFileExtension(Uri uri, Context context) {

		ContentResolver resolver = context.getContentResolver();
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
	}

	/**
	 * Returns one Song per staff of each part, named after the file. Returns null for an
	 * unsupported or non-partwise file, and on any exception, such as a missing element or a
	 * non-numeric value. Runs off the main thread, so it shows nothing itself.
	 */
	public static List<Song> read(Uri uri, Context context, String filename) {
		// The given name, or the whole URI string when none is given, serves only the suffix
		// checks below.
		String uriName = filename != null ? filename : uri.toString();

		try {
			InputStream is = null;
			// Must be set before the zip branch, since extractEntry and the file lookup after the
			// loop both read it.
			appContext = context;

			List<String[]> creators = new ArrayList<>();
			List<String> partTitles = new ArrayList<>();

			Song parsedSong;

			List<Song> songObjects = new ArrayList<>();

			String theFilename;

			String currentExtension = getFileExtension(uri, context);


			// && binds tighter than ||, so the test reads: a zip or mxl extension from the MIME
			// type, or a name ending in .zip or .mxl. The suffix checks are case sensitive, so an
			// uppercase suffix counts only through the MIME type.
			if (currentExtension != null && (currentExtension.equalsIgnoreCase("zip")||currentExtension.equalsIgnoreCase("mxl"))||uriName.endsWith(".zip")||uriName.endsWith(".mxl")) {

				ZipEntry ze;

				ZipInputStream zis = new ZipInputStream(context.getContentResolver().openInputStream(uri));


				// Stays null until an XML entry outside META-INF is seen; with several, every one
				// is extracted but only the last one's name is kept and parsed.
				theFilename = null;

				ze = zis.getNextEntry();
				while (ze != null) {

					// An .mxl archive keeps its META-INF/container.xml, which is not the score;
					// any name containing META-INF is skipped.
					if(ze.toString().endsWith(".xml") && !ze.toString().contains("META-INF")){

						// Extracted under its own name: a subfolder has no place in the files dir.
						theFilename = new File(ze.getName()).getName();

						if (!ze.isDirectory()) {
							extractEntry(zis, theFilename);
						} else {
							File folder = new File(theFilename);
							folder.mkdirs();
						}
						// closeEntry skips the unread rest of the entry before getNextEntry moves
						// on; both branches advance the same way.
						zis.closeEntry();
						ze = zis.getNextEntry();
					}else{
						zis.closeEntry();
						ze = zis.getNextEntry();
					}
				}

				zis.close();


				// The archive held no XML entry, so there is nothing to parse.
				if (theFilename == null) {
					return null;
				}

				// Reopens the file from the files dir, where extractEntry wrote it under the same
				// bare name.
				File inputfile = new File(appContext.getFilesDir() + "/" + theFilename);
				is = new FileInputStream(inputfile);

			} else if (currentExtension != null && (currentExtension.equalsIgnoreCase("xml") || currentExtension.equalsIgnoreCase("musicxml"))||uriName.endsWith(".xml")||uriName.endsWith(".musicxml")) {
				is = context.getContentResolver().openInputStream(uri);
			}

			// is stays null when neither the zip test nor the XML test matched, so an unsupported
			// file returns null here.
			if (is == null) {
				return null;
			}

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities where it supports these features
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException ignored) {
				// features not supported by this parser
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			is.close();

			doc.getDocumentElement().normalize();

			// A score-timewise file, whose measures hold parts instead of the reverse, fails this
			// test and returns null.
			if (!doc.getDocumentElement().getNodeName().contains("score-partwise")) {
				return null;
			}

			// Drops only the last extension: "Ode.to.Joy.mxl" becomes "Ode.to.Joy". With no
			// filename the title comes from the URI below, or stays empty.
			String songTitle = filename != null ? filename.replaceAll("\\.[^.]*$", "") : "";

			// Keeps the text after the last encoded ':' and then after the last encoded '/'. For
			// example "...primary%3AMusic%2Fsong.xml" gives "Music%2Fsong.xml" and then
			// "song.xml". Where one is missing, nothing is cut for it.
			if(filename == null && uri.toString().lastIndexOf("%3A")+3<uri.toString().length()){
				songTitle = uri.toString().substring(uri.toString().lastIndexOf("%3A") < 0 ? 0 : uri.toString().lastIndexOf("%3A")+3);
				String lastPart = songTitle.substring(songTitle.lastIndexOf("%2F") < 0 ? 0 : songTitle.lastIndexOf("%2F")+3);
				if(lastPart!=null){
					songTitle = lastPart;
				}
			}

			// Each creator element gives a [type attribute, text] pair; toSong writes every pair
			// as one author line.
			NodeList creatorNodes = doc.getElementsByTagName("creator");

			for (int i = 0; i < creatorNodes.getLength(); i++) {
				Element creatorElement = (Element) creatorNodes.item(i);
				creators.add(new String[]{creatorElement.getAttribute("type"), creatorElement.getTextContent()});
			}

			NodeList scoreParts = doc.getElementsByTagName("score-part");

			for (int i = 0; i < scoreParts.getLength(); i++) {
				Node pn = scoreParts.item(i);
				if (pn.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) pn;
					if (el.getElementsByTagName("score-instrument").getLength() > 0) {
						if (((Element) el.getElementsByTagName("score-instrument").item(0)).getElementsByTagName("instrument-name").getLength() > 0) {
							partTitles.add(((Element) el.getElementsByTagName("score-instrument").item(0)).getElementsByTagName("instrument-name").item(0).getTextContent());
						} else {
							partTitles.add("Part " + i + ".");
						}
					} else {
						partTitles.add("Part " + i + ".");
					}
				}
			}

			// getElementsByTagName matches the exact tag name, so this finds the part elements
			// holding measures and not score-part or part-list.
			NodeList parts = doc.getElementsByTagName("part");

			// Declared outside the part loop and never reset, so divisions, time signature and a
			// pending tie carry over from one part into the next.
			int position = 0, staff;
			int nextnote = 0;
			boolean tieNext = false;
			int durationcounter = 0;

			String troparia = "G";
			String modo = "major";
			int oitavas = 2;
			int numerador = 4;
			int denominador = 4;
			int division = 1;

			int armadura = 0;

			for (int x = 0; x < parts.getLength(); x++) {

				Element part = (Element) parts.item(x);

				NodeList measures = part.getElementsByTagName("measure");

				// One list per staff, indexed by staff number minus 1; the three lists grow in
				// step, one entry each per rest or kept note.
				List<List<Integer>> notasDaParte = new ArrayList<>();
				List<List<Integer>> duracaoDaParte = new ArrayList<>();
				List<List<String>> letrasDaParte = new ArrayList<>();

				int numeroDePentagramas = 1;

				for (int i = 0; i < measures.getLength(); i++) {
					Node measurenode = measures.item(i);

					if (measurenode.getNodeType() == Node.ELEMENT_NODE) {
						Element measure = (Element) measurenode;


						if (measure.getElementsByTagName("attributes").getLength() > 0) {

							Element atributos = (Element) measure.getElementsByTagName("attributes").item(0);

							if (atributos.getElementsByTagName("divisions").getLength() > 0) {
								// divisions is the number of duration units per quarter note; the
								// value last seen is the one toSong uses for the whole part.
								division = Integer.parseInt(atributos.getElementsByTagName("divisions").item(0).getTextContent());
							}

							if (atributos.getElementsByTagName("key").getLength() > 0) {
								if (((Element) atributos.getElementsByTagName("key").item(0)).getElementsByTagName("fifths").getLength() > 0) {
									armadura = Integer.parseInt(((Element) atributos.getElementsByTagName("key").item(0)).getElementsByTagName("fifths").item(0).getTextContent());
								}
								if (((Element) atributos.getElementsByTagName("key").item(0)).getElementsByTagName("mode").getLength() > 0) {
									modo = ((Element) atributos.getElementsByTagName("key").item(0)).getElementsByTagName("mode").item(0).getTextContent();
								}
							}

							if (atributos.getElementsByTagName("time").getLength() > 0) {
								if (((Element) atributos.getElementsByTagName("time").item(0)).getElementsByTagName("beats").getLength() > 0) {
									numerador = Integer.parseInt(((Element) atributos.getElementsByTagName("time").item(0)).getElementsByTagName("beats").item(0).getTextContent());
								}
								if (((Element) atributos.getElementsByTagName("time").item(0)).getElementsByTagName("beat-type").getLength() > 0) {
									denominador = Integer.parseInt(((Element) atributos.getElementsByTagName("time").item(0)).getElementsByTagName("beat-type").item(0).getTextContent());
								}
							}

							if (atributos.getElementsByTagName("clef").getLength() > 0) {
								if (((Element) atributos.getElementsByTagName("clef").item(0)).getElementsByTagName("sign").getLength() > 0) {
									troparia = ((Element) atributos.getElementsByTagName("clef").item(0)).getElementsByTagName("sign").item(0).getTextContent();
								}
								if (((Element) atributos.getElementsByTagName("clef").item(0)).getElementsByTagName("line").getLength() > 0) {
									oitavas = Integer.parseInt(((Element) atributos.getElementsByTagName("clef").item(0)).getElementsByTagName("line").item(0).getTextContent());
								}
							}

							if (atributos.getElementsByTagName("staves").getLength() > 0) {
								numeroDePentagramas = Integer.parseInt(atributos.getElementsByTagName("staves").item(0).getTextContent());
							}

							// Lists are added at every attributes element, but only the first
							// numeroDePentagramas are ever used. A note before any attributes
							// element finds no list, and the IndexOutOfBoundsException makes read
							// return null.
							for (staff = 0; staff < numeroDePentagramas; staff++) {
								notasDaParte.add(new ArrayList<>());
								duracaoDaParte.add(new ArrayList<>());
								letrasDaParte.add(new ArrayList<>());

							}

						}

						for (position = 0; position < measure.getElementsByTagName("note").getLength(); position++) {

							if (((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("staff").getLength() > 0) {

								// MusicXML counts staves from 1; a note without a staff element
								// goes to the first staff.
								int staffNumber = Integer.parseInt(((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("staff").item(0).getTextContent());
								staff = staffNumber - 1;
							} else {
								staff = 0;
							}

							if (((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("rest").getLength() > 0) {

								notasDaParte.get(staff).add(-1); // rest

								duracaoDaParte.get(staff).add(Integer.parseInt(((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("duration").item(0).getTextContent()));

								letrasDaParte.get(staff).add("");
							} else {
								// A note with neither rest nor pitch, such as unpitched
								// percussion, adds nothing to any list.
								if (((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("pitch").getLength() > 0) {
									Element pitch = (Element) ((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("pitch").item(0);

									// A tie is pending and nextnote holds the pitch number of the
									// note that started it. A note of another pitch ends it here,
									// taking the held durationcounter into its own duration; a
									// note of the same pitch falls through to the stop and add
									// steps below.
									if (tieNext) {
										int actualNoteId = 0;
										if (pitch.getElementsByTagName("alter").getLength() > 0) {
											actualNoteId = Integer.parseInt(pitch.getElementsByTagName("alter").item(0).getTextContent()) + stepToSemitone(pitch.getElementsByTagName("step").item(0).getTextContent()) + (Integer.parseInt(pitch.getElementsByTagName("octave").item(0).getTextContent()) - 2) * 12;
										} else {
											actualNoteId = stepToSemitone(pitch.getElementsByTagName("step").item(0).getTextContent()) + (Integer.parseInt(pitch.getElementsByTagName("octave").item(0).getTextContent()) - 2) * 12;
										}
										if (nextnote != actualNoteId) {
											if (pitch.getElementsByTagName("alter").getLength() > 0) {
												notasDaParte.get(staff).add(Integer.parseInt(pitch.getElementsByTagName("alter").item(0).getTextContent()) + stepToSemitone(pitch.getElementsByTagName("step").item(0).getTextContent()) + (Integer.parseInt(pitch.getElementsByTagName("octave").item(0).getTextContent()) - 2) * 12);
											} else {
												notasDaParte.get(staff).add(stepToSemitone(pitch.getElementsByTagName("step").item(0).getTextContent()) + (Integer.parseInt(pitch.getElementsByTagName("octave").item(0).getTextContent()) - 2) * 12);
											}
											// For example, a held 2 plus this note's 1 is stored
											// as 3.
											duracaoDaParte.get(staff).add(durationcounter + Integer.parseInt(((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("duration").item(0).getTextContent()));
											if (((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("lyric").item(0) != null)
												if (((Element) ((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("lyric").item(0)).getElementsByTagName("text").getLength() > 0) {
													letrasDaParte.get(staff).add(((Element) ((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("lyric").item(0)).getElementsByTagName("text").item(0).getTextContent());
												} else {
													letrasDaParte.get(staff).add("");
												}
											else
												letrasDaParte.get(staff).add("");
											tieNext = false;
											durationcounter = 0;
											// Added here, so the blocks below are not run for it.
											continue;
										}
									}


									// Only the first tie child is read, so a note carrying both a
									// stop and a start is judged by whichever comes first.
									if (((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("tie").getLength() > 0 && ((Element) ((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("tie").item(0)).getAttribute("type").contentEquals("stop")) {
										tieNext = false;
									}

									// A tie start is not added yet: its pitch number goes to
									// nextnote, and the block at the end holds its duration in
									// durationcounter.
									if (((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("tie").getLength() > 0 && ((Element) ((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("tie").item(0)).getAttribute("type").contentEquals("start")) {
										int pitchvalue = 0, oitava = 0;
										if (pitch.getElementsByTagName("alter").getLength() > 0) {
											pitchvalue = Integer.parseInt(pitch.getElementsByTagName("alter").item(0).getTextContent()) + stepToSemitone(pitch.getElementsByTagName("step").item(0).getTextContent());
											oitava = Integer.parseInt(pitch.getElementsByTagName("octave").item(0).getTextContent());
										} else {
											pitchvalue = stepToSemitone(pitch.getElementsByTagName("step").item(0).getTextContent());
											oitava = Integer.parseInt(pitch.getElementsByTagName("octave").item(0).getTextContent());
										}

										nextnote = pitchvalue + (oitava - 2) * 12;
										String currentLyric = "";
										if (((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("lyric").item(0) != null)
											if (((Element) ((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("lyric").item(0)).getElementsByTagName("text").getLength() > 0) {
												currentLyric = ((Element) ((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("lyric").item(0)).getElementsByTagName("text").item(0).getTextContent();
											}
										tieNext = true;
									}

									// Reached with no pending tie, or after a stop cleared it, so
									// the note is added with its duration plus any held one. For
									// example C4 of duration 2 tied to C4 of duration 1 is stored
									// once as 19 with duration 3.
									if (!tieNext) {

										if (pitch.getElementsByTagName("alter").getLength() > 0) {
											notasDaParte.get(staff).add(Integer.parseInt(pitch.getElementsByTagName("alter").item(0).getTextContent()) + stepToSemitone(pitch.getElementsByTagName("step").item(0).getTextContent()) + (Integer.parseInt(pitch.getElementsByTagName("octave").item(0).getTextContent()) - 2) * 12);
										} else {
											notasDaParte.get(staff).add(stepToSemitone(pitch.getElementsByTagName("step").item(0).getTextContent()) + (Integer.parseInt(pitch.getElementsByTagName("octave").item(0).getTextContent()) - 2) * 12);
										}

										duracaoDaParte.get(staff).add(Integer.parseInt(((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("duration").item(0).getTextContent()) + durationcounter);
										if (((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("lyric").item(0) != null)
											if (((Element) ((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("lyric").item(0)).getElementsByTagName("text").getLength() > 0) {
												letrasDaParte.get(staff).add(((Element) ((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("lyric").item(0)).getElementsByTagName("text").item(0).getTextContent());
											} else {
												letrasDaParte.get(staff).add("");
											}
										else
											letrasDaParte.get(staff).add("");
										durationcounter = 0;
									}

									// Only a note that started a tie gets here; its duration is
									// held for the note that ends it.
									if (tieNext) {
										durationcounter += Integer.parseInt(((Element) measure.getElementsByTagName("note").item(position)).getElementsByTagName("duration").item(0).getTextContent());
									}
								}

							}

						}
					}


				}
				// One Song per staff of this part, using the divisions and time signature seen
				// last; a staff with no notes still gives a song, with empty lists.
				for (staff = 0; staff < numeroDePentagramas; staff++) {

					parsedSong = toSong(songTitle, notasDaParte.get(staff), duracaoDaParte.get(staff), letrasDaParte.get(staff), creators, division, numerador, denominador);

					songObjects.add(parsedSong);

				}

			}

			return songObjects;

		} catch (Exception e) {
			// Any failure, such as a parse error, a missing duration or octave element, or a
			// non-numeric value, becomes null.
			return null;
		}
	}

	/** One staff as a song: durations in ticks of 480 a quarter note, the creators as its author lines. */
	private static Song toSong(String name, List<Integer> notes, List<Integer> durations, List<String> lyrics,
							   List<String[]> creators, int division, int beats, int beatType) {
		List<Integer> ticks = new ArrayList<>();
		for (int duration : durations) {
			// Scales to 480 ticks per quarter: with division 2, a duration of 3 gives 3 * 480 / 2
			// = 720. Multiplying first drops a remainder only at the end; a division of 0 throws,
			// and read returns null.
			ticks.add(duration * 480 / division);
		}
		StringBuilder author = new StringBuilder();
		for (String[] creator : creators) {
			author.append(creator[0]).append(": ").append(creator[1]).append("\n");
		}
		// Lyrics, notes and ticks are each joined with commas inside double braces, such as
		// "{{19,21,-1}}"; the three lists line up entry by entry.
		return new Song(0, name, "{{" + TextUtils.join(",", lyrics) + "}}", "{{" + TextUtils.join(",", notes) + "}}",
				"{{" + TextUtils.join(",", ticks) + "}}", author.toString(), 0, 120, 0, 0, beats, beatType, null, null);
	}
}
