/*
 * Lets the user compose a melody on a staff, save it to a song database or practise it at once.
 * Taps on the Linhas view go to addNoteAt or handleTouch, depending on which of three button menus
 * estadoMenu selects. The "mais" button cycles the menus, and the note buttons choose what a tap
 * places. Saving reads the notes, intervals and text back from Linhas into a Song for SongStore.
 * Playing hands the same data to Pre_exercicio and Exercicio through static fields before starting
 * Exercicio, first asking for microphone permission if needed.
 */
package com.allelia.criacao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.allelia.learnsing.Exercicio;
import com.allelia.learnsing.LearnBasic;
import com.allelia.learnsing.Pre_exercicio;
import com.allelia.learnsing.R;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class Crie extends Activity implements View.OnTouchListener {
	
	// Variaveis para ajustar o espaçamento (margens laterais e vertical)
	public static int espacamento = 40;
	/**
	 * Both are static, so they outlive a single instance, which is why onCreate resets them; the
	 * arrow handlers keep espacamento between -1 and 50 and deslocamento at 0 or above, with no
	 * upper limit.
	 */
	public static int deslocamento = 0;
	
        protected SongStore banco; //database
	private Linhas linhasView; // Elemento que faz a visualizacao das notas
	
	/**
	 * Only assigned once the save dialog is shown, so it is null until the first save attempt.
	 */
	EditText campoNome;

	/**
	 * Starts as an empty string for a new melody, or the loaded song's name, and prefills the save
	 * dialog's name field.
	 */
	private String titulo;

	/**
	 * Single entry requested with code 200, which onRequestPermissionsResult matches.
	 */
	private final String[] permissoes = {"android.permission.RECORD_AUDIO"};

        /**
         * Each switcher is flipped with showNext, so calling it twice on the same one returns it
         * to where it started; selection logic relies on flipping the old one back before flipping
         * the new one.
         */
        private ViewSwitcher vsNota1;
	private ViewSwitcher vsNota2;
	private ViewSwitcher vsNota3;
	private ViewSwitcher vsNota4;
	private ViewSwitcher vsNota5;
	private ViewSwitcher vsNota6;

	private ImageButton botaoNota1;
	private ImageButton botaoNota2;
	private ImageButton botaoNota3;
	private ImageButton botaoNota4;
	private ImageButton botaoNota5;
	private ImageButton botaoNota6;
	
	/**
	 * Each doubled button gets the "_s" drawable of its single-digit partner, so the two children
	 * of a switcher always show the same symbol.
	 */
	private ImageButton botaoNota11;
	private ImageButton botaoNota22;
	private ImageButton botaoNota33;
	private ImageButton botaoNota44;
	private ImageButton botaoNota55;
	private ImageButton botaoNota66;


	/**
	 * notaSelecionada is 1 to 6 for a chosen button and -1 right after a menu change; estadoMenu
	 * is 0, 1 or 2, which by the drawables assigned are notes, pauses and edit tools.
	 */
	private int notaSelecionada = 0, estadoMenu = 0;
	private AlertDialog.Builder construtorDialogo;
	private AlertDialog dialogo;

	/**
	 * True while some switcher is flipped by a selection, so atualizarMenu knows whether one must
	 * be flipped back.
	 */
	private boolean mostrandoNota = true;
	
	/**
	 * Both hold this activity so the nested dialog listeners can reach it.
	 */
	public Activity atividade;
	public Context contexto;

	// Inicializacao das views
	private void initViews() {
		// Window flags and requestWindowFeature must come before setContentView, which Android
		// requires for the title feature.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.crie);

		vsNota1 = (ViewSwitcher) findViewById(R.id.vs1);
		vsNota2 = (ViewSwitcher) findViewById(R.id.vs2);
		vsNota3 = (ViewSwitcher) findViewById(R.id.vs3);
		vsNota4 = (ViewSwitcher) findViewById(R.id.vs4);
		vsNota5 = (ViewSwitcher) findViewById(R.id.vs5);
		vsNota6 = (ViewSwitcher) findViewById(R.id.vs6);

		botaoNota1 = (ImageButton) findViewById(R.id.b_nota1);
		botaoNota2 = (ImageButton) findViewById(R.id.b_nota2);
		botaoNota3 = (ImageButton) findViewById(R.id.b_nota3);
		botaoNota4 = (ImageButton) findViewById(R.id.b_nota4);
		botaoNota5 = (ImageButton) findViewById(R.id.b_nota5);
		botaoNota6 = (ImageButton) findViewById(R.id.b_nota6);
		
		botaoNota11 = (ImageButton) findViewById(R.id.b_nota11);
		botaoNota22 = (ImageButton) findViewById(R.id.b_nota22);
		botaoNota33 = (ImageButton) findViewById(R.id.b_nota33);
		botaoNota44 = (ImageButton) findViewById(R.id.b_nota44);
		botaoNota55 = (ImageButton) findViewById(R.id.b_nota55);
		botaoNota66 = (ImageButton) findViewById(R.id.b_nota66);


		linhasView = (Linhas)findViewById(R.id.linhas);
		linhasView.setOnTouchListener(this);
		
		// Starts with button 1 selected, so the first tap already has a symbol to place.
		onClick(findViewById(R.id.b_nota1));
	}

	// Alterna entre os menus de notas, pausas e edicao
	private void atualizarMenu() {
		// Flips back the switcher of the current selection before resetting it, so no button stays
		// highlighted in the next menu.
		if (mostrandoNota) {
			switch (notaSelecionada) {
			case 1:
				vsNota1.showNext();
				break;
			case 2:
				vsNota2.showNext();
				break;
			case 3:
				vsNota3.showNext();
				break;
			case 4:
				vsNota4.showNext();
				break;
			case 5:
				vsNota5.showNext();
				break;
			case 6:
				vsNota6.showNext();
				break;
			default:
			}
		}

		mostrandoNota = false;
		notaSelecionada = -1;
		linhasView.selecionada = -1;

		// Each case loads the drawables of the next menu and advances the state, cycling 0 to 1 to
		// 2 and back to 0; the new state is then passed to Linhas.
		switch (estadoMenu) {
		case 0:
			botaoNota1.setBackgroundResource(R.drawable.pausa1);
			botaoNota11.setBackgroundResource(R.drawable.pausa1_s);
			botaoNota2.setBackgroundResource(R.drawable.pausa2);
			botaoNota22.setBackgroundResource(R.drawable.pausa2_s);
			botaoNota3.setBackgroundResource(R.drawable.pausa3);
			botaoNota33.setBackgroundResource(R.drawable.pausa3_s);
			botaoNota4.setBackgroundResource(R.drawable.pausa4);
			botaoNota44.setBackgroundResource(R.drawable.pausa4_s);
			botaoNota5.setBackgroundResource(R.drawable.pausa5);
			botaoNota55.setBackgroundResource(R.drawable.pausa5_s);
			botaoNota6.setBackgroundResource(R.drawable.pausa6);
			botaoNota66.setBackgroundResource(R.drawable.pausa6_s);
			estadoMenu = 1;
			break;

		case 1:
			botaoNota1.setBackgroundResource(R.drawable.texto);
			botaoNota11.setBackgroundResource(R.drawable.texto_s);
			botaoNota2.setBackgroundResource(R.drawable.delete);
			botaoNota22.setBackgroundResource(R.drawable.delete_s);
			botaoNota3.setBackgroundResource(R.drawable.novo);
			botaoNota33.setBackgroundResource(R.drawable.novo_s);
			botaoNota4.setBackgroundResource(R.drawable.edit);
			botaoNota44.setBackgroundResource(R.drawable.edit_s);
			botaoNota5.setBackgroundResource(R.drawable.duvida);
			botaoNota55.setBackgroundResource(R.drawable.duvida);
			botaoNota6.setBackgroundResource(R.drawable.branco);
			botaoNota66.setBackgroundResource(R.drawable.branco);		
			estadoMenu = 2;
			break;

		case 2:
			botaoNota1.setBackgroundResource(R.drawable.nota1);
			botaoNota11.setBackgroundResource(R.drawable.nota1_s);
			botaoNota2.setBackgroundResource(R.drawable.nota2);
			botaoNota22.setBackgroundResource(R.drawable.nota2_s);
			botaoNota3.setBackgroundResource(R.drawable.nota3);
			botaoNota33.setBackgroundResource(R.drawable.nota3_s);
			botaoNota4.setBackgroundResource(R.drawable.nota4);
			botaoNota44.setBackgroundResource(R.drawable.nota4_s);
			botaoNota5.setBackgroundResource(R.drawable.nota5);
			botaoNota55.setBackgroundResource(R.drawable.nota5_s);
			botaoNota6.setBackgroundResource(R.drawable.nota6);
			botaoNota66.setBackgroundResource(R.drawable.nota6_s);
			estadoMenu = 0;
			break;
		}

		linhasView.set_menu(estadoMenu);
		linhasView.invalidate();
	}

	@SuppressLint("InflateParams")
	private void mostrarDialogoSalvar() {
		construtorDialogo = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		construtorDialogo.setView(inflater.inflate(R.layout.salvando, null))
		.setPositiveButton(getString(R.string.salvar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Refuses to save with an empty name or when the first notes row is empty, showing
				// only a toast.
				if (campoNome.getText().toString().length() == 0 || linhasView.get_notas()[0].length == 0) {
					Toast.makeText(getApplicationContext(), R.string.nao_salvo, Toast.LENGTH_LONG).show();
				} else {
					Song m;
					m = new Song(campoNome.getText().toString(), linhasView.get_notas(), linhasView.get_intervalos(), linhasView.get_text(), null);

					if (Selecao_criacao.nomesSalvos == null) {
						Selecao_criacao.nomesSalvos = new ArrayList<String>();
					}
					// A name already in nomesSalvos asks for confirmation and replaces the stored
					// song; a new name is inserted instead.
					if (Selecao_criacao.nomesSalvos.contains(m.getName())) {
						// Exibicao do Alert Dialog confirmando a sobrescricao.
						AlertDialog.Builder medicamentoAtualizar = new AlertDialog.Builder(
								contexto);
						medicamentoAtualizar.setTitle(atividade
								.getString(R.string.sobrescrever));
						medicamentoAtualizar.setPositiveButton(
								contexto.getString(R.string.sim),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Rebuilt from the current field and view contents, so
										// edits made while the confirmation was open are saved.
										Song m = new Song(
												campoNome.getText().toString(),
												linhasView.get_notas(), linhasView.get_intervalos(), linhasView.get_text(),
												null);
										if (Selecao_criacao.nomesSalvos == null) {
											Selecao_criacao.nomesSalvos = new ArrayList<String>();
										}
										// A result of -1 means the replace failed; then no toast
										// appears and the name is not recorded.
										long insercao = banco.replaceSongByName(m);
										if (insercao != -1) {
											Toast.makeText(
													getApplicationContext(),
													R.string.salvo,
													Toast.LENGTH_LONG).show();
											Selecao_criacao.nomesSalvos.add(m.getName());
											return;
										}
									}
								});

						medicamentoAtualizar.setNegativeButton(
								contexto.getString(R.string.nao),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
											return;
									}
								});
						AlertDialog dialog = medicamentoAtualizar.create();
						dialog.show();

					} else {
						// Same -1 failure convention as replaceSongByName.
						long insercao = banco.insertSong(m);
						if (insercao != -1) {
							Toast.makeText(getApplicationContext(), R.string.salvo, Toast.LENGTH_LONG).show();
							Selecao_criacao.nomesSalvos.add(m.getName());
							return;
						}
					}
				}
			}
		})
		.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialogo = construtorDialogo.create();
		dialogo.show();
		// Looked up on the dialog only after show(), when the inflated layout is attached.
		campoNome = (EditText) dialogo.findViewById(R.id.nome_salvar);
		campoNome.setText(titulo);
	}

	private void selecionarNota(int id) {
		mostrandoNota = true;

		// Undoes the flip of the previous selection; for example, going from 2 to 4 flips vs2 back
		// and then vs4 forward, and with -1 nothing is undone.
		switch (notaSelecionada) {
		case 1:
			vsNota1.showNext();
			break;
		case 2:
			vsNota2.showNext();
			break;
		case 3:
			vsNota3.showNext();
			break;
		case 4:
			vsNota4.showNext();
			break;
		case 5:
			vsNota5.showNext();
			break;
		case 6:
			vsNota6.showNext();
			break;
		}

		notaSelecionada = id;

		switch (id) {
		case 1:
			vsNota1.showNext();
			break;
		case 2:
			vsNota2.showNext();
			break;
		case 3:
			vsNota3.showNext();
			break;
		case 4:
			vsNota4.showNext();
			break;
		case 5:
			vsNota5.showNext();
			break;
		case 6:
			vsNota6.showNext();
			break;
		}
		
		// In the edit menu, button 5 opens an external link instead of changing Linhas, though it
		// still becomes the selected button.
		if (id == 5 && estadoMenu == 2) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.youtube.com/watch?v=k0-_1vxX6EA"));
			startActivity(intent);
		} else {
			linhasView.updateSelected(id,estadoMenu);
		}
	}
	
	private void mostrarMensagem(String mensagem, DialogInterface.OnClickListener listener) {
	    AlertDialog dialog = new AlertDialog.Builder(this)
	            .setMessage(mensagem)
	            .setPositiveButton("OK", listener)
	            .create();
	    dialog.show();
	}
	
	private void iniciarExercicio() {
		// Nothing happens without notes in the first row.
		if (linhasView.get_notas()[0].length == 0) return;
		// On API 23 and above, without the shared permission flag, it only requests permission and
		// returns; onRequestPermissionsResult calls this method again once permission is granted.
		if (Build.VERSION.SDK_INT >= 23 && !LearnBasic.audioPermissionGranted){
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissoes[0]); 
			if (showRationale) {
				ActivityCompat.requestPermissions(this, permissoes, 200);
			}
			else {
				ActivityCompat.requestPermissions(this, permissoes, 200);
			}
			return;
		}
		// Exercicio reads these static fields, so they must be set before startActivity.
		LearnBasic.isPaused = false;
		LearnBasic.cachedText = "Padrao";
		Pre_exercicio.notas = linhasView.get_notas();
		Pre_exercicio.intervalos = linhasView.get_intervalos();
		Pre_exercicio.idExercicio = -1;
		Exercicio.exerciseLabels = linhasView.get_text();
        Intent startIntent = new Intent(this, Exercicio.class);
        startIntent.putExtra("variacao_tom_repeticao",0);
        startIntent.putExtra("n_repeticao", 0);
        startIntent.putExtra("id_exercicio", Pre_exercicio.idExercicio);
        startIntent.putExtra("tam_vetor_nota", 1);
        startIntent.putExtra("criacao", true);
        startIntent.putExtra("BPM", 120);
    	startActivity(startIntent);
	}

	public void onClick(android.view.View view) {
		switch (view.getId()) {
		case R.id.mais:
			atualizarMenu();
			break;

		case R.id.salvar:
			mostrarDialogoSalvar();
			break;

		case R.id.b_nota1: {
			selecionarNota(1);
			break;
		}
		case R.id.b_nota2: {
			selecionarNota(2);
			break;
		}
		case R.id.b_nota3: {
			selecionarNota(3);
			break;
		}
		case R.id.b_nota4: {
			selecionarNota(4);
			break;
		}
		case R.id.b_nota5: {
			selecionarNota(5);
			break;
		}

		case R.id.b_nota6: {
			selecionarNota(6);
			break;
		}
		
		case R.id.play: {
			iniciarExercicio();
			break;
		}
			
		case R.id.setas_cima:
			// Each arrow press moves by one unit and redraws; presses outside the limits are
			// ignored without a redraw.
			if (espacamento > -1) {
				espacamento--;
				linhasView.invalidate();
			}
			break;
		case R.id.setas_baixo:
			if (espacamento < 50) {
				espacamento++;
				linhasView.invalidate();
			}
			break;
		case R.id.setas_direita:
			deslocamento = deslocamento+1;
			linhasView.invalidate();
			break;
		case R.id.setas_esquerda:
			if (deslocamento > 0) {
				deslocamento = deslocamento-1;
				linhasView.invalidate();
			}
			break;			

		}
	}
        
	// Onde ocorre a criação da activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
                // Set before anything else in creation, including super.onCreate.
                LearnBasic.isEnabled = true;
		super.onCreate(savedInstanceState);
		titulo = new String();
		espacamento = 40;
		deslocamento = 0;
		atividade = this;
		contexto = this;
		
                // Open the database
		banco = new SongStore(this);
                // The database is opened before the views load, because a song id in the extras is
                // looked up right after initViews.
                banco.openDatabase();
		
		initViews();
		
	    Bundle extra = getIntent().getExtras();
	    int request=-1;
	    if(extra != null) {
	        request = extra.getInt("id_exercicio",-1);
	    }
	    // Only a non-negative id_exercicio extra loads a stored song; a missing extra falls back
	    // to -1 and leaves the staff empty.
	    if (request >= 0) {
	    	Song m = banco.findById(request);
        	linhasView.setMelody(m);
        	titulo = m.name;
	    }			

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closed on every pause; onResume reopens it, creating a new store only if the field is
		// null.
		banco.close();
	}
	

        @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200: {
                // An empty result array counts as a denial and shows the no-audio message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	LearnBasic.audioPermissionGranted = true;
                	iniciarExercicio();
                }
                else {
                	mostrarMensagem(getResources().getString(R.string.Sem_audio), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {}});
                }
            }
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		if (banco == null){
			banco = new SongStore(this);
		}
                // Open the database
                banco.openDatabase();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (v.getId()) {

		// Elemento que pegamos o evento on touch se trata da linhasView
		case R.id.linhas:
			// The coordinates are relative to the Linhas view, which is the only view this
			// listener is set on.
			float x = event.getX();
			float y = event.getY();
			// Menus 0 and 1 both place the selected symbol at the touch point, and menu 2 passes
			// the touch to handleTouch; this runs for each touch event delivered, not just the
			// initial press.
			switch(estadoMenu){
			case 0:
				linhasView.addNoteAt(x, y, notaSelecionada, estadoMenu);
				break;
			case 1:
				linhasView.addNoteAt(x, y, notaSelecionada, estadoMenu);
				break;
			case 2:
				linhasView.handleTouch(x, y, notaSelecionada);
				break;
			}
			linhasView.invalidate();
			break;

		}
		// Returning false leaves the event unconsumed by this listener.
		return false;
	}

}
