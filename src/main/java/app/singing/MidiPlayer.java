/*
 * Builds a Standard MIDI File as a hex string from note offsets and tick durations, writes it to
 * the private file arquivo.mid, and plays it with the one static MediaPlayer. playMidi writes the
 * header chunk and then a single track: tempo, time signature and program changes, an optional
 * percussion hit on channel 10, and the melody on channel 1. While recording is enabled,
 * percussion hits on channel 10 are placed every opPeriodo ticks. With repetir, a second pass adds
 * a gap and the melody again. "Sirene" songs glide between notes in 32-tick steps instead of
 * holding them. playerLock covers releasing the old player and creating, preparing and starting
 * the new one.
 */
package app.singing;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import viewmodel.SongSelectionViewModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MidiPlayer {
	
	/**
	 * Shared player; null until playMidi first runs and again after releasePlayer.
	 */
	public static MediaPlayer player;
	
	/**
	 * Taken by releasePlayer and then separately by playMidi. Each playMidi exit path unlocks it
	 * once before returning.
	 */
	public static Lock playerLock = new ReentrantLock();
	
	/**
	 * Only reached when playMidi has just created player, so player is non-null here.
	 */
	private static void useLegacyStreamType() {
	    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void useAudioAttributes() {
	    if (player == null)
	        player = new MediaPlayer();

	    player.setAudioAttributes(new AudioAttributes.Builder()
	            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
	            .setUsage(AudioAttributes.USAGE_MEDIA)
	            .build());
	}
	
	/**
	 * Both synchronized and locked. playMidi calls this before taking the lock itself, so the lock
	 * is never held twice by that call chain.
	 */
	public synchronized static void releasePlayer(){
		
		playerLock.lock();
		
		if(player != null){
			player.release();
			player = null;
		}
		playerLock.unlock();
	}
	
	/**
	 * Returns without playing if mEscalaNota or context is null. viewModel must have a selected
	 * song. ticks (division), opPeriodo and opPatch are hex strings, and mEscalaNota holds
	 * durations in ticks. mEscala holds offsets added to key 41, and a negative entry skips
	 * transposition. opPatch supplies the numerator and denominator bytes of the FF 58
	 * time-signature event.
	 */
	public static void playMidi(Context context, int[] mEscala, int[] mEscalaNota, double musicBpm, String opPeriodo, String opPatch, String ticks, boolean repetir, SongSelectionViewModel viewModel, int transposition){
		
		if(mEscalaNota == null || context == null)
			return;
		boolean siren = viewModel.getSelectedSong().getValue().isSirene();
		
		int aux = 0;
		int escala[];
		String header_file = new String();
		String midi = new String();
		String timeBase = new String();
		String notaMelodia = new String();
		int i;  
		Integer nota, fim; 
		int intervaloEscalaHex;
		String tempoAdc = new String();

		//TIME SIGNATURE
		timeBase = "00ff5804" + opPatch + "0008";

		//HEADER CHUNK
		int x = 4 - ticks.length();

		while(x > 0) {
			ticks = "0" + ticks;

			x = 4 - ticks.length();
		}
		// MThd, length 6, format 0, one track, then the division padded to 4 hex digits.
		header_file = "4d5468640000000600000001" + ticks;

		//TRACK CHUNK
		header_file = header_file + "4d54726b";

		  
		// Tempo is in microseconds per quarter note, padded to 6 hex digits. Example: 120 bpm
		// gives 500000, which is 07a120.
		int tempo = (int) (60.0 / musicBpm * 1000000);
		String tempoH = Integer.toHexString(tempo);
	        
		x = 6 - tempoH.length();
		
		while( x > 0) {
			   tempoH = "0" + tempoH;
			   x = 6 - tempoH.length();
		   }
		  
		tempoH = "00ff5103" + tempoH;
		  
		//inserção de tempo, time signature e program change do canal 1
		midi = tempoH + timeBase + "00c000";

		//program change do canal 10
		midi = midi + "00c900";
		   
		// Delta before the first event: two beats minus 1.26 times bpm, in ticks. Example:
		// division 480 at 100 bpm gives 960 - 126 = 834, which encodes as 8642.
		int fimTeste = 2 * Integer.parseInt(ticks, 16);
		int ajuste = (int) (1.2600000000000002 * musicBpm);
		  	
		fimTeste = fimTeste - ajuste;
		  	
		String mensagem = encodeVarLength(fimTeste);
		midi = midi + mensagem;
		
		//nota de percussão no canal 10 quando a atividade está em andamento e a opção não é "Sirene"
		if(viewModel.getRecordingEnabled() && !siren){
			   
		   // Channel 10 note-on for key 0x50 at velocity 127. The trailing 00 is the zero delta
		   // before the channel 1 note-on.
		   midi = midi + "99" + "50" +  "7f";   
		   
		   if(mEscala != null)
			   midi = midi + "00";
		}
		 
		//Note On do canal 1
		if(mEscala != null)
		   midi = midi + "90";
		   

	    //Se repetir for verdadeiro, o trecho abaixo é executado duas vezes.
		
	   Integer delta = Integer.parseInt(opPeriodo, 16);
	   // aux = 1 makes the loop run for k = 0 and k = -1, giving a second pass.
	   if(repetir)
		 aux = 1;
	   escala = mEscala;
	   notaMelodia = "0";
	   nota = 0;
	   fim = 0;
	   for(int k = 0; k >= 0 - aux; k--){  
		   if(repetir && k < 0){
			   // Without playback the repeat writes no melody, only percussion and rests.
			   if(!viewModel.getPlaybackEnabled())
				   escala = null;
			   // The last two hex digits are the pending zero delta after the previous note-off.
			   // Removing them lets the repeat gap take its place. The gap is 2 × division for
			   // sirens, otherwise (division / 1.2, truncated) × 4. Example: 480 gives 1600.
			   int newLen;   
	   			   
			   //APAGA O ÚLTIMO BYTE
			   midi = midi.substring(0, midi.length() - 2);
			   
			   //tempo antes da repetição, em ticks
			   if(siren)
				   newLen = 2 * Integer.parseInt(ticks, 16);
			   else
				   newLen = (int) (Integer.parseInt(ticks, 16)/1.2) * 4;
			   	   
			   if(!viewModel.getRecordingEnabled() || siren){
				   String newLenVl = encodeVarLength(newLen);
				   midi = midi + newLenVl + "90"; 
			   }
			   else{
				   // Fills the gap with a channel 10 off/on pair every opPeriodo ticks. Any
				   // remainder shorter than that is dropped before the zero delta and the 90
				   // status.
				   while(newLen >= delta){
					   String deltaHex = encodeVarLength(delta);
					   midi = midi + deltaHex + "9950000099507f";
					   newLen -= delta; 
					   delta = Integer.parseInt(opPeriodo, 16);
				   }
				   delta = Integer.parseInt(opPeriodo, 16);
				   if(escala != null)
					   midi = midi + "0090";
			   }   	
		   }  	   
		   
		   //Notas da melodia
		   //Enquanto a repetição não ocorre, o fluxo vem direto para essa parte
	
		   for (i=0; i< mEscalaNota.length; i++) {
			   // Negative offsets are used untransposed. A -1 later gets velocity 00, so it sounds
			   // as silence.
			   if(escala != null && escala[i] < 0)
				   nota = escala[i];
			   else{
				   if(escala != null)
					   nota = escala[i] + transposition;
			   }
	
			   if(escala != null && i+1 < escala.length){
				   if(escala[i+1] < 0)
					   fim = escala[i+1];
				   else
					   fim = escala[i+1] + transposition;
			   }

   			   // Splits the note into duration/32 steps of 32 ticks (hex 20), each moving a
   			   // fraction closer to the next note. Example: nota 0, fim 4, 128 ticks gives keys 42
   			   // to 45. Notes shorter than 32 ticks, and the last two notes of the scale, write
   			   // nothing.
   			   if(siren && escala != null) {
   				   if (i + 2 < escala.length) {
   					   float delta2 = (fim - nota);
   					   int x2 = (mEscalaNota[i] / 32);

   					   float c = 0;

   					   for (int y = 0; y < x2; y++) {

   						   c = c + delta2 / x2;

   						   intervaloEscalaHex = 41 + (int) c + nota;

   						   notaMelodia = Integer.toHexString(intervaloEscalaHex);
   						   midi = midi + notaMelodia;

   						   if (nota != -1)
   							   midi += "7f";
   						   else
   							   midi += "00";

   						   midi += "20" + notaMelodia + "0000";
   					   }

   				   }
   			   }

			   else if(!siren){
				   //Se escala é nula, a melodia não é imprimida
	    	
				   if(escala != null){
					   // The key is 41 plus the offset. toHexString is not padded, so the key must
					   // be at least 16 to fill a whole byte.
					   intervaloEscalaHex = 41 + nota;

					   notaMelodia = Integer.toHexString(intervaloEscalaHex);
					   midi = midi + notaMelodia;

	    		
					   if(nota != -1)
						   midi += "6f";
					   else
						   midi += "00";

				   }

				   tempoAdc = Integer.toHexString(mEscalaNota[i]);

				   int x2;

				   //durações maiores que o período recebem notas de percussão intercaladas
				   if(viewModel.getRecordingEnabled()){
					   // While the note sounds, a percussion hit is written every delta ticks.
					   // Then the note is closed with an explicit 90 status, because the channel
					   // 10 events broke running status.
					   x2 = Integer.parseInt(tempoAdc, 16);

					   while(x2 >= delta){
						   if(escala != null){
							   String deltaHex = encodeVarLength(delta);
							   midi = midi + deltaHex + "9950000099507f";
						   }
						   else{
							   String deltaHex = encodeVarLength(Integer.parseInt(opPeriodo, 16));
							   midi = midi + deltaHex + "9950000099507f";
						   }

						   x2 = x2 - delta; 
						   delta = Integer.parseInt(opPeriodo, 16);
					   }
					   if(escala != null){
						   String x2Str = encodeVarLength(x2);
						   midi = midi + x2Str + "90" + notaMelodia + "0000";
					   }
					   // Carries the unused part of the period into the next note, keeping hits on
					   // a fixed grid. Example: delta 480 and duration 720 give one hit, a
					   // 240-tick remainder, and the next hit 240 ticks later.
					   delta = delta - x2;
				   }
				   else{
					   // Without recording, running status is kept: delta, then key, velocity 0
					   // (note-off), then a zero delta for the next event.
					   mensagem = encodeVarLength(Integer.parseInt(tempoAdc, 16));
					   midi = midi + mensagem + notaMelodia + "0000";
				   }
			   }
		   }
	   }

	       
		//APAGA O ÚLTIMO BYTE, delta time e end of track
		midi = midi.substring(0, midi.length() - 2) + "78ff2f00";

		  
		// The MTrk length in bytes is half the number of hex digits, padded to 8 digits.
		int tam = midi.length() / 2; 
		String size = Integer.toHexString(tam);  

		int p = 8 - size.length();
		while(p > 0) {
			header_file = header_file + "0";
			p--;
		}
		//tamanho do track chunk, em bytes
		header_file = header_file + size;

		//arquivo MIDI pronto
		midi = header_file + midi;


		byte[] midi_hex = null;

		releasePlayer();

		// Lollipop and later use AudioAttributes; older versions set the music stream type.
		playerLock.lock();
		player = new MediaPlayer();

	   
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			useAudioAttributes();
		}
	   
		else
		{
			useLegacyStreamType();
		}
	   
	   
		// Packs each pair of hex digits into one byte.
		midi_hex = new byte[midi.length()/2];

	   	   
		int n; 
		for (n=0; n<midi.length(); n+=2){ 
			midi_hex[n/2] = (byte) ((Character.digit(midi.charAt(n), 16) << 4) + Character.digit(midi.charAt(n+1), 16)); 
		}

	    	// If the write fails, the error is printed and nothing is played.
	    	try (FileOutputStream fos = context.openFileOutput("arquivo.mid", Context.MODE_PRIVATE))
	    	{
	            fos.write(midi_hex);
	    	} 
	    	catch (IOException e2) 
	    	{
	    	
	           e2.printStackTrace();
	           playerLock.unlock();
	           return;
	    	}
	    	
	    	try {
	    	    // Reads back the file just written to the app's files directory.
	    	    player.setDataSource(context, Uri.parse(context.getFilesDir() + "/arquivo.mid"));
				player.prepare();
	    	    player.start();
				// The lock is released in every outcome. On failure the new player is left in
				// place but not started.
				playerLock.unlock();
	    	} catch (IllegalArgumentException e) {
	    		
	    		  playerLock.unlock();
	    	    e.printStackTrace();
	    	} catch (SecurityException e) {
	    		
	    		  playerLock.unlock();
	    	    e.printStackTrace();
	    	} catch (IllegalStateException e) {
	    		
	    		  playerLock.unlock();
	    	    e.printStackTrace();
	    	} catch (IOException e) {
	    		
			      playerLock.unlock();
	    	    e.printStackTrace();
	    	}
	   
	       }
	
	//Codifica o valor como quantidade de tamanho variável do MIDI, em hexadecimal
	private static String encodeVarLength(Integer value){
		String subBin;
		String tre = "";
		String str = "";
	
		subBin = Integer.toBinaryString(value);
		
		// Splits off 7 bits per byte from the low end; every byte but the last gets the high bit.
		// For example, 200 encodes as 81 48, 16384 as 81 80 00, and 0 gives "00".
		while(!subBin.isEmpty() && Integer.parseInt(subBin, 2) > Integer.parseInt("01111111", 2)){
			tre = (tre.isEmpty() ? "0" : "1") + subBin.substring(subBin.length() - 1  - 6, subBin.length()) + tre;
			subBin = subBin.substring(0, subBin.length() - 1  - 6);
		}
		if(!tre.isEmpty()){
			// The leading group gets its continuation bit added last, ahead of the lower groups
			// already collected in tre.
			str = Integer.toBinaryString(Integer.parseInt(subBin, 2) + Integer.parseInt("10000000", 2)) + tre;
			
			subBin = Integer.toHexString(Integer.parseInt(str, 2));
		}
		else{
			subBin = Integer.toHexString(value);
		}
		
		// Pads to whole bytes. Example: 5 gives "05".
		int x2 = subBin.length() % 2;
		if(x2 != 0){
			subBin = "0" + subBin;
		}
		return subBin;
	}
}
