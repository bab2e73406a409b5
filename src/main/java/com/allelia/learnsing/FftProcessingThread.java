/*
 * Estimates a pitch from frames of audio samples on a worker thread. Each frame goes through a
 * radix-2 FFT into a power spectrum, which is transformed back into an autocorrelation; the first
 * strong autocorrelation peak gives a lag, and PitchTable turns sampleRate/lag into a note index.
 * Hand-off with a producer uses a shared Lock and two Conditions: the worker waits on inputReady
 * while waitingForConsumer is true, then publishes SongSelectionViewModel.resultCode and signals
 * resultReady. submit supplies frames and starts the thread on its first call; stopProcessing
 * clears the flag checked at each loop.
 */
package com.allelia.learnsing;

import app.singing.PitchTable;
import viewmodel.SongSelectionViewModel;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FftProcessingThread extends Thread {
    private final 	Condition	resultReady, inputReady;
    private final 	Lock		sharedLock;
    private 		boolean 	running = false;
    private final 	Lock		runLock = new ReentrantLock();
    /**
     * Guarded by sharedLock: the producer must set it false and signal inputReady before a frame
     * is processed, and the worker sets it back to true when done.
     */
    public 			boolean 	waitingForConsumer = true;
    private final	int 		size;
    private 		double[] 	inputSamples;
    /**
     * Rows are [real, imaginary]; after processSamples, column 0 holds the autocorrelation by lag,
     * in natural order.
     */
    public 		double[][]	power;
    double 			powerSum;
    double 			meanPower;
    private 		double[]	peakValues;
    private 		double[][]  buffer;
    private 		double[] 	magnitudes;
    double 			savedReal;
    double 			savedImag;
    double			tempReal;
    double 			tempImag;
    public double 	maxPeak = 0;
    double 			peakIndices[];
    public 	int tempo = 0;
    int 				bitReverse[];
    int 				stages;
    int 				startStage;
    int 				meanCount = 1;
    double[][] 		sinTable, cosTable;
    boolean 			skipped 					= false;
    private final	int			sampleRate;

    /**
     * size is the frame length in samples and must be a power of two,
     * because stages is its base-2 log and every butterfly index must pair inside the array.
     */
    public FftProcessingThread(Lock _lock, Condition _resultReady, Condition _inputReady, int frameSize, int sampleRate) {
        super("ProcessaFFT");
        resultReady = _resultReady;
        inputReady 	= _inputReady;
        sharedLock 	= _lock;
        inputSamples= new double[size 		= frameSize];
        this.sampleRate = sampleRate;
        startStage 	= 0;
        power 		= new double[size][2];
        magnitudes	= new double[size];
        buffer 		= new double[size][2];
        peakValues 	= new double[size 		/ 	2];
        peakIndices = new double[size];
        bitReverse 	= new int[size];

        stages 			= (int) (Math.log(size) / Math.log(2));
        sinTable		= new double[stages - startStage][size];
        cosTable		= new double[stages - startStage][size];

        for(int dig = startStage; dig < stages; dig++)
            for(int k = 0; k < size; k++){
                // Row dig holds exp(-2πik/2^(dig+1)), the twiddle for butterflies of span 2^dig.
                // It repeats every 2^(dig+1) indices, so looking it up by the absolute index k
                // gives the factor for k's place in its group. Values below 1e-10 become exact
                // zeros.
                cosTable[dig - startStage][k] = Math.cos (-((Math.PI * 2 * k) * Math.pow(2, stages - 1 - dig)) / size);
                sinTable[dig - startStage][k] = Math.sin (-((Math.PI * 2 * k) * Math.pow(2, stages - 1 - dig)) / size);
                if(Math.abs(cosTable[dig - startStage][k]) < 0.0000000001) cosTable[dig - startStage][k] = 0.0;
                if(Math.abs(sinTable[dig - startStage][k]) < 0.0000000001) sinTable[dig - startStage][k] = 0.0;
            }

        // Puts the low stages bits of i in reverse order: for size 8 (3 stages), i=1 reverses to
        // bit 31 and rotating right by 29 leaves 4, while i=3 gives 6.
        for(int i = 0; i < size; i++)
            bitReverse[i] = Integer.rotateRight(Integer.reverse(i), (32 - stages));
    }

    //================================================================
    // Metodo para executar os estágios de borboleta da FFT
    //================================================================
    private void butterflyComplex(int _size, int _stages){
        // In-place decimation-in-time pass over buffer, which must already be in bit-reversed
        // order. points and skipped make each stage do butterflySpan butterflies and then skip the
        // same number of partner indices. For span 2: k=0,1 run butterflies (points 1, 2), k=2
        // drops points to 1 and sets skipped, k=3 drops it to 0 and clears it, and k=4 starts the
        // next group. Each stage ends with points 0 and skipped false.
        int points 	= 0;
        skipped 	= false;
        for(int dig = startStage, j = 0; dig < _stages; dig++, j++){
            int butterflySpan = (int) Math.pow(2, dig);
            for(int k = 0; k < _size; k++){
                if(points != butterflySpan && !skipped){
                    savedReal = buffer[k][0];
                    savedImag = buffer[k][1];
                    tempReal = cosTable[j][k] * buffer[k + butterflySpan][0]  - sinTable[j][k] * buffer[k + butterflySpan][1];
                    tempImag = sinTable[j][k] * buffer[k + butterflySpan][0]  + cosTable[j][k] * buffer[k + butterflySpan][1];
                    buffer[k][0] = savedReal + tempReal;
                    buffer[k][1] = savedImag + tempImag;
                    buffer[k + butterflySpan][0] = savedReal - tempReal;
                    buffer[k + butterflySpan][1] = savedImag - tempImag;
                    points++;
                }else{
                    points--;
                    skipped = points == 0 ? false : true;

                }
            }

        }
    }

    //================================================================
    // Metodo para executar os estágios de borboleta sobre o espectro de potência
    //================================================================
    private void butterflyPower(int _size, int _stages){
        // Same pass over power, but with the conjugate twiddle (the sine sign is flipped), so it
        // is an unscaled inverse transform; applied to a power spectrum it yields the circular
        // autocorrelation.
        int points 	= 0;
        skipped 	= false;
        for(int dig = startStage, j = 0; dig < _stages; dig++, j++){
            int butterflySpan = (int) Math.pow(2, dig);
            for(int k = 0; k < _size; k++){
                if(points != butterflySpan && !skipped){
                    savedReal = power[k][0];
                    savedImag = power[k][1];
                    tempReal = cosTable[j][k] * power[k + butterflySpan][0] + sinTable[j][k] * power[k + butterflySpan][1];
                    tempImag = -(sinTable[j][k] * power[k + butterflySpan][0]) + cosTable[j][k] * power[k + butterflySpan][1];
                    power[k][0] = savedReal + tempReal;
                    power[k][1] = savedImag + tempImag;
                    power[k + butterflySpan][0] = savedReal - tempReal;
                    power[k + butterflySpan][1] = savedImag - tempImag;
                    points++;
                }else{
                    points--;
                    skipped = points == 0 ? false : true;

                }
            }

        }
    }

    //================================================================
    // Metodo para achar um pico usando parabola
    //================================================================
    private double[] parabolicPeak(double y1,double y2,double y3){
        // Fits a parabola through (-1,y1), (0,y2), (1,y3) and returns the vertex offset from the
        // middle point and its height. Example: 1, 3, 2 gives offset -(1/(6-12)) = 1/6 and height
        // -1.5/36 + 0.5/6 + 3 ≈ 3.04.
        double[] peak = new double[2];
        double diff = y3 - y1;
        double sum = y1 + y3;
        peak[0] = -(diff/(sum * 2 - 4 * y2));
        peak[1] = (sum / 2 - y2) * (peak[0] * peak[0]) + diff / 2 * peak[0] + y2;
        return peak;
    }

    //================================================================
    // Metodo para processar um bloco de samples
    //================================================================
    public void processSamples(double[] samples){
        double firstValue = samples[0];
        for(int k = 0; k < size; k++){
            if((samples[k] * firstValue) < 0)
                firstValue = samples[k];
            buffer[k][1] = 0;
            // Loads the frame in bit-reversed order with zero imaginary parts; samples must hold
            // at least size values.
            buffer[k][0] = samples[bitReverse[k]];
        }
        butterflyComplex(size, stages);
        maxPeak = 0;
        powerSum = 0;
        for(int i = 0; i < size; i++){
            power[i][1] = 0;
            // Reading buffer through bitReverse stores the power spectrum, divided by size, in
            // bit-reversed order, which is the input order butterflyPower needs.
            power[i][0] = (Math.pow(buffer[bitReverse[i]][0], 2) + Math.pow(buffer[bitReverse[i]][1], 2)) / size;
            powerSum += power[i][0];
        }
        // Running mean of frame power sums: when meanCount is 2, the mean becomes (this sum +
        // previous mean) / 2.
        meanPower = (powerSum + meanPower * (meanCount - 1)) / meanCount;
        meanCount++;
        butterflyPower(size, stages);
        // contour is -1 before the first negative value, 0 inside a negative stretch, and 1 inside
        // a positive stretch that follows one, so the lobe around lag 0 is never taken as a peak.
        // Each switch to negative closes the current peak, refines it with parabolicPeak when its
        // lag is at least 1, and opens the next slot.
        int contour = -1;
        int peak 	= -1;
        // Lags run only while sampleRate/f stays at least 30, and they must also stay below size.
        // Values are a percentage of lag 0; an all-zero block makes power[0][0] zero and every
        // value NaN.
        for(int f = 0; f < sampleRate/30; f++){
            magnitudes[f] 	= power[f][0] * 100 / power[0][0];
            if(magnitudes[f] > 0 && contour == 0)
                contour = 1;
            if(magnitudes[f] < 0 && (contour == 1 || contour == -1)){
                if(peak >= 0 && peakIndices[peak] >= 1){
                    double peakCoordinates[] = parabolicPeak(magnitudes[(int) peakIndices[peak] - 1], magnitudes[(int) peakIndices[peak]], magnitudes[(int) peakIndices[peak] + 1]);
                    peakIndices	[peak] += peakCoordinates[0];
                    peakValues	[peak] = peakCoordinates[1];
                    if(peakCoordinates[1] > maxPeak)    maxPeak = peakCoordinates[1];
                }
                peak++;
                peakValues[peak] 	= 0;
                peakIndices[peak] 	= 0;
                contour 			= 0;
            }
            if(contour == 1){
                if(magnitudes[f] > peakValues[peak]){
                    peakValues	[peak] = magnitudes[f];
                    peakIndices	[peak] = (double) f;
                    if(magnitudes[f] > maxPeak)     maxPeak = magnitudes[f];
                }
            }
        }
        // A shorter lag wins over a longer one whose peak is at most about 4% higher.
        maxPeak *= 0.96;

        // Only closed peaks are compared, because slot peak is still open; if none qualifies,
        // tempo keeps its previous value. Example: at sampleRate 44100, a peak at lag 100.0 gives
        // 441 Hz.
        for(int currentPeak = 0; currentPeak < peak; currentPeak++)
            if(maxPeak <= peakValues[currentPeak]){
                this.tempo = PitchTable.findNoteIndex(sampleRate / peakIndices[currentPeak]);
                break;
            }
    }

    public int getTempo(){
        return this.tempo;
    }

    //================================================================
    // Metodo para iniciar a thread de processar blocos de samples
    //================================================================
    public void submit(double[] samples) {
        // Stores only the array reference. The thread starts on the first call alone, and running
        // is set under runLock beforehand so run does not exit at once.
        inputSamples = samples;
        if(this.getState() == State.NEW){
            try{
                runLock.lock();
                running = true;
            } finally {
                runLock.unlock();
            }
            this.start();
        }
    }

    //================================================================
    // Metodo para terminar a thread de processar blocos de samples
    //================================================================
    public void stopProcessing(){
        try{
            runLock.lock();
            running = false;
        }finally{
            runLock.unlock();
        }
    }

    //================================================================
    // Implementacao do 'run' da superclasse 'Thread'
    //================================================================
    public void run() {
        // running is checked only at the top of each pass, so stopProcessing takes effect after
        // the current frame is handed back; a worker blocked in await stays there until inputReady
        // is signalled.
        while (true) {
            synchronized(this){
                try {
                    runLock.lock();
                    if(!running){
                        break;
                    }
                }finally {
                    runLock.unlock();
                }
            }
            sharedLock.lock();
            try {
                while (waitingForConsumer) {
                    inputReady.await();
                }
                processSamples(inputSamples);
                try{
                    SongSelectionViewModel.resultLock.lock();
                    SongSelectionViewModel.resultCode = getTempo();
                }finally{
                    SongSelectionViewModel.resultLock.unlock();
                }
                // resultCode is published under SongSelectionViewModel.resultLock first, then the flag is set
                // and resultReady signalled while still under sharedLock.
                waitingForConsumer = true;
                resultReady.signal();
            } catch (InterruptedException ex) {
                // The interrupt is printed and the loop goes on to the running check.
                ex.printStackTrace();
            } finally {
                sharedLock.unlock();
            }
        }
    }
}
