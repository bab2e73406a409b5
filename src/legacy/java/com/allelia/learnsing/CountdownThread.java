package com.allelia.learnsing;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

//THREAD PARA CONTAR O TEMPO DECORRIDO EM SEGUNDOS
public class CountdownThread extends Thread {
	private boolean running;											//flag para sinalizar execução ou não
	private double nextTickTime;										//tempo do proximo tick a ser mostrado
	private int tickCount = 0;											//contador de 'ticks' (segundos) dentro do programa
	private int countedSeconds = 0;										//tempo contado quando o botão parar é apertado
	private int displayValue = 6;										//valor a ser mostrado no contador
	private Handler mainHandler;											//handler para enviar mensagens da thread 'Frames' de volta à thread principal (UI Thread)
	private Runnable updateTick = new Runnable(){					//runnable para atualizar a interface com o valor atual

		public void run() {
			// A tick posted just before stopCounting must not redraw the number after clearText
			// has run.
			if(running){
				countText.setText		(Integer.toString(	displayValue	));
				unitText.setText		(						"S"				);
				countText.invalidate	();
				unitText.invalidate		();
			}
		}
	};
	private Runnable clearText = new Runnable(){					//runnable para apagar o texto da interface durante os breves instantes entre os numeros
		public void run() {
			countText.setText			("");
			unitText.setText			("");
			countText.invalidate();
			unitText.invalidate	 ();
		}
	};
	TextView countText;
	TextView unitText;

	//================================================================
	// Construtor
	//================================================================
	public CountdownThread(TextView count, TextView unit) {
		super("Frames_sustentacao");
		countText 	= count;
		unitText  	= unit;
		running 		= false;
		mainHandler  = new Handler(Looper.getMainLooper());
	}

	//================================================================
	// Metodo para iniciar contagem
	//================================================================
	public void startCounting() {
		// Only a thread still in NEW state is started; later calls do nothing, so a stopped
		// counter cannot restart.
		if(this.getState() == Thread.State.NEW){
			running = true;
			LearnBasic.startTimeMillis = System.currentTimeMillis();
			this.start();
		}
	}

	//================================================================
	// Metodo para retornar o tempo contado
	//================================================================
	synchronized int getCountedSeconds(){
		return countedSeconds;
	}

//================================================================
// Metodo para parar a contagem
//================================================================
	synchronized void stopCounting(){
		running = false;
		mainHandler.post(clearText);	//apaga texto
	}

	private static int normalDelay = 1000;
	private static int shortDelay = 500;
//================================================================
// Implementacao do 'run' da superclasse Thread
//================================================================
	public void run() {
		while (true) {
			synchronized(this){
				// Read under the same lock that stopCounting writes with, so the change is seen
				// here.
				if(!running) break;										//se a flag de execução for false, termina a thread
			}
			int delay;
			if(this.tickCount == 0)										//se o contador de ticks for 0 (primeiro 'tick')
				nextTickTime = System.currentTimeMillis();				//coleta o tempo ao inicio da execução do tick
			this.tickCount++;
			// displayValue starts at 6, so ticks 1 to 5 show 5,4,3,2,1 every half second and tick
			// 6 shows 0 for a full second. From tick 7 on, countedSeconds and displayValue both
			// rise by one per second and show the same number.
			if(this.tickCount < 6){
				displayValue--;
				delay = shortDelay;
			}else if(this.tickCount == 6){
				displayValue--;
				delay = normalDelay;
			}else{
				countedSeconds++;
				displayValue++;
				delay = normalDelay;
			}
			mainHandler.post(updateTick); 							//posta novo valor do tick na interface
			nextTickTime += delay;
			// startTimeMillis holds the time the current tick was due. The thread sleeps only for
			// what remains of the delay, so a late tick does not sleep and the schedule does not
			// drift.
			if(System.currentTimeMillis() - LearnBasic.startTimeMillis < delay){	//se o tempo gasto é menor que o período do tick
				try {
						// During the countdown the number is cleared partway through the tick, so
						// each digit blinks.
						if(this.tickCount < 6) {
							Thread.sleep(Math.abs(delay - (System.currentTimeMillis() - LearnBasic.startTimeMillis)) / 2);
							mainHandler.post(clearText);
							Thread.sleep(Math.abs(delay - (System.currentTimeMillis() - LearnBasic.startTimeMillis)) / 2);
						} else
							Thread.sleep(Math.abs(delay - (System.currentTimeMillis() - LearnBasic.startTimeMillis)));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The next tick is due exactly delay after this one, however long this pass took.
			LearnBasic.startTimeMillis = (long)nextTickTime;
		}
	}
}
