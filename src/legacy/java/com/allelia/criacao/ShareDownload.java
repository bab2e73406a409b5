package com.allelia.criacao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allelia.learnsing.LearnBasic;
import com.allelia.learnsing.R;
import com.allelia.servidor.Barra_vertical;

import app.songs.SongTransfer;
import app.songs.SongListAdapter;
import app.songlist.DownloadCursorAdapter;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Esta classe gera a tela onde as músicas existentes localmente e no servidor remoto são mostradas através de um slider
 */
public class ShareDownload extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {

	// URL do script php do servidor
    public static String postUrl = "http://www.server.example/post_mysql.php";
    
    public static SongTransfer songTransfer; /**< Variável que gerencia o download/upload/comentário das músicas*/
    private Song currentSong; /**< Essa variável sempre conterá a música selecionada para avaliar/baixar */
    
    public static int selectedViewId = -1; /**< Armazena o id da view com a música selecionada para poder ser acessado de outras views **/
    private LinearLayout selectedRow; /**< Armazena a "linha" (layout que contém a música, o checkbox, o botão baixar e o botão comentar) com a música selecionada para poder ser acessada de outras views **/
    private EditText authorNameEdit; /**< Campo de texto para escrever o nome do autor */    
    private EditText commentsEdit; /**< Campo de texto para escrever os comentários do autor **/
    protected ProgressDialog progressDialog; /**< Mensagem de progresso para dar feedback sobre o andamento de operações que podem levar algum tempo para terminar **/
    
   
    private int selectedSongId = 0; /**< Guardar o identificador da música selecionada */
    private Button uploadButton; /**< Guardará o botão para enviar a música para o repositório */

    
    private int sortOption = 1; /**< Valores podem ser 1 ou 3 e indicam como as músicas estarão sendo ordenadas (por nota ou por pesquisa) */
 
    private Spinner sortSpinner; /**< Menu dropdown com as opções de ordenação das músicas */

    private ArrayAdapter<CharSequence> spinnerAdapter; /**< Adaptador para o menu dropdown com as opções de ordenação das músicas */
  
    private Context appContext; /** Guardará o contexto (a própria activity) */
    private Activity activity; /**< Guardará a activity em si */
    
    private TextView ratingMarkView; /**< Texto que guardará a nota quando o usuário clicar no 'mais nota' ou 'menos nota' */
    private int ratingMark; /**< Nota da música */    
    
    private AlertDialog sendDialog; /**< Mensagem que aparecerá como feedback das operações com o servidor */
    private AlertDialog.Builder sendDialogBuilder; /**< Construtor da mensagem que aparecerá como feedback das operações com o servidor */
    
    private AlertDialog uploadDialog; /**< Caixa de seleção para upload */
    private AlertDialog.Builder uploadDialogBuilder; /**< Construtor da caixa de seleção para upload */
    
    private AlertDialog uploadDialog2; /**< Caixa para digitar o nome do autor e os comentários do upload */
    private AlertDialog.Builder uploadDialogBuilder2;
    
    private AlertDialog commentDialog; /**< Caixa de seleção para comentário de upload */
    private AlertDialog.Builder commentDialogBuilder; /**< Construtor da caixa de seleção para comentário de upload */
    
    public static SongListAdapter songAdapter; /**< Adaptador que conterá os botões e músicas do servidor */
    
    private int pageIndex = 0; /*< Valor da página atual - 0 = primeira página, 1 = segunda, ... */
    
    private boolean firstLayout = true;
	
	/* Controla barra vertical do swipe entre músicas preferidas do usuário ou da comunidade */
	private Barra_vertical verticalBar;
	
	private int initialLeftMargin; /* Margem máxima que o slider pode obter */
	
	private int sortMode; /* Posição selecionada no menu de ordenação */
	
    protected Cursor cursor;
	protected SongStore songStore;
	protected DownloadCursorAdapter cursorAdapter;
	private volatile int activeRepeats = 0;
	private volatile boolean repeating = false;
	private String searchText;
	private ListView listViewMine;
	private ListView listViewGlobal;
	private LayoutInflater layoutInflaterSearch;
	private AlertDialog.Builder searchDialogBuilder;
	private AlertDialog searchDialog;
	
	private void initList() {
		
		registerForContextMenu(listViewMine);

		songStore 		= new SongStore(this);
		songStore.openDatabase();
		
		cursor 			= songStore.getAllSongs();
		
		cursorAdapter 	= new DownloadCursorAdapter(this, cursor);
		
		listViewMine.setAdapter(cursorAdapter);
		listViewMine.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		listViewMine.setOnItemLongClickListener( cursorAdapter );	
		
		// Pega a largura do slider para calcular a margem máxima que ele pode obter
		initialLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()); 		
	}

	private void loadInitialSongs() {
		
		songTransfer = new SongTransfer();
		// The first page is sorted by rating at offset 0.
		songTransfer.loadSongs(progressDialog, sendDialog, this, this, listViewGlobal, "ordena_por_nota", pageIndex * 20);	    

	}

	private AdSize getScreenAdSize() {
				
		Display display 		= getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics 	= new DisplayMetrics();			 
		
		display.getMetrics(outMetrics);
		
		float widthPixels 	= outMetrics.widthPixels;
		float density 		= outMetrics.density;
		
		// Converts pixels to dp, because the ad size is requested by width in dp. For example,
		// 1080 px / 2.625 = 411 dp.
		int adWidth 		= (int) (widthPixels / density);
		

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);    
	}
	
	private void setupViews() {
		
		// requestWindowFeature must come before setContentView, or the platform throws.
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		setContentView( R.layout.share_download );
		
		listViewMine 		= (ListView) findViewById( R.id.musicListViewGroup_mine );
		
		spinnerAdapter 		= ArrayAdapter.createFromResource( this, R.array.ordenacao_spinner, android.R.layout.simple_spinner_item );
		spinnerAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		
		verticalBar	= (Barra_vertical) findViewById( R.id.barra_vertical );
		verticalBar.setOnTouchListener(this);
		
		listViewGlobal = (ListView) findViewById( R.id.musicListViewGroup_global );

		sortSpinner = (Spinner) findViewById( R.id.spinner1 );
		sortSpinner.setAdapter(spinnerAdapter);
		sortSpinner.setOnItemSelectedListener(this);
		
	}
	private void startRatingRepeat(final View view){
		// Counted on the main thread, so a press that comes before the thread runs sees it.
		activeRepeats++;
		
	    Thread thread = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	/* Enquanto ele repetir (pressionar o botão para incrementar/decrementar a nota) */
	    		
	        	// While the button is held, the rating moves one step every 200 ms and stays
	        	// within 0 to 5. The text is set through post() because this loop runs off the UI
	        	// thread.
	        	while(repeating){
    				switch(view.getId()) {
    	 
	    	            case R.id.mais_nota:
	            			if (ratingMark < 5 ) {
		            			ratingMark++;
	    	    		        ratingMarkView.post(new Runnable() {
	    	    		            public void run() {
	    	    		            	ratingMarkView.setText(String.valueOf(ratingMark));
	    	    		            }
	    	    		        });
	            			}
	                        break;
	    	            case R.id.menos_nota:
	            			if (ratingMark > 0) {
		            			ratingMark--;
	    	    		        ratingMarkView.post(new Runnable() {
	    	    		            public void run() {
	    	    		            	ratingMarkView.setText(String.valueOf(ratingMark));
	    	    		            }
	    	    		        });
	            			}
	            			break;
            		}
    				
                    try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
        		}
	        	activeRepeats--;
	        }
	    });
	
	    thread.start();
	}

	@SuppressLint("InflateParams")
	private void createDialogs() {
		
		/* Esta seção criará o AlertDialog de feedback com o botão "Ok"
		 * 
		 */
		sendDialogBuilder = new AlertDialog.Builder(this);
		sendDialogBuilder.setTitle( getString(R.string.enviar) );
		sendDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            try {
					finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}

	        }
	    });
		sendDialog  = sendDialogBuilder.create();

		/* Esta seção criará o AlertDialog para escolher se o usuário deseja fazer o upload de sua música para o servidor ou não
		 * 
		 */		
		uploadDialogBuilder = new AlertDialog.Builder(this);
		
		uploadButton 		= new Button(this);
		uploadButton.setOnClickListener(this);
		uploadButton.setText("UPLOAD");
		
		uploadDialogBuilder.setView( uploadButton );		
		uploadDialogBuilder.setTitle( getString(R.string.upload_servidor) );
		uploadDialogBuilder.setPositiveButton(R.string.cancelar, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	
	        }
	    });

	
		uploadDialog  = uploadDialogBuilder.create();			

		/* Esta seção criará o AlertDialog para digitar o nome do autor da música	
		 * 
		 */
		LayoutInflater layoutInflaterUpload = this.getLayoutInflater();

		uploadDialogBuilder2 = new AlertDialog.Builder(this);		
		uploadDialogBuilder2.setView( layoutInflaterUpload.inflate(R.layout.upload_dialog, null) );
		uploadDialogBuilder2.setTitle( getString(R.string.upload_servidor) );
		uploadDialogBuilder2.setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	                                
	        	// authorNameEdit and commentsEdit are assigned when this dialog is shown from the
	        	// UPLOAD button.
	        	songTransfer.uploadSong(progressDialog, sendDialog, appContext, activity, songStore.findById( selectedSongId ), authorNameEdit.getText().toString(), commentsEdit.getText().toString() );
	            
	        }
	    });
		uploadDialogBuilder2.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	
	        }
	    });

	
		uploadDialog2  = uploadDialogBuilder2.create();
	
		/* Esta seção criará o AlertDialog para digitar a nota e comentário de um usuário para uma música	
		 * 
		 */
		LayoutInflater layoutInflaterComment = this.getLayoutInflater();

		commentDialogBuilder = new AlertDialog.Builder(this);		
		commentDialogBuilder.setView( layoutInflaterComment.inflate(R.layout.upload_comentario_dialog, null) );
		commentDialogBuilder.setTitle( getString(R.string.avaliar) );
		commentDialogBuilder.setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// currentSong is set by the "Comentar" click before this dialog is shown.
	        	songTransfer.sendComment(progressDialog, sendDialog, appContext, activity, currentSong.getSongId(), ratingMark);
	            
	        }
	    });
		commentDialogBuilder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	
	        }
	    });

	
		commentDialog  = commentDialogBuilder.create();
		     
	}
	

	
	@Override
	public void onClick(View v) {

		if( v.getId() == R.id.botao_comentar ) {

			// Gives the list position of the row that holds the clicked button.
			final int position = listViewGlobal.getPositionForView(v);

			Song item = songAdapter.getItem(position);
			currentSong = item;
			commentDialog.show();
			
			// Configurando botões para incrementar ou decrementar a nota
			ratingMarkView	= (TextView) commentDialog.findViewById( R.id.mudanca_nota );
			
			Button mais 	= (Button) commentDialog.findViewById( R.id.mais_nota );
			Button menos 	= (Button) commentDialog.findViewById( R.id.menos_nota );
			
			mais.setOnTouchListener(this);
			menos.setOnTouchListener(this);

		} else if ( v.getId() == R.id.botao_download ) {

			final int position = listViewGlobal.getPositionForView(v);
			
			currentSong = new Song(songAdapter.getItem(position));
			
	    	// Salva música no banco de dados no celular
			int appendCount = 0;		

			String originalName = currentSong.getName();
			
			// insertSong returning -1 is taken as a name clash. Each retry appends a counter to
			// the first name, not to the last attempt, so "Song" is tried as "Song1", then
			// "Song2", and never as "Song12".
			while(songStore.insertSong(currentSong) == -1) {
				
				appendCount++;	
				
				currentSong.setName(originalName.concat(String.valueOf(appendCount)));
			}
		
			Toast t = Toast.makeText(getApplicationContext(), currentSong.getName() + " " + getResources().getString(R.string.baixado), Toast.LENGTH_SHORT);
			t.show();				

            /* Atualiza a lista de músicas existentes no celular */            
            // The list's old cursor is closed; its adapter is replaced just below.
            cursor.close();
            cursor 			= songStore.getAllSongs();			
			// A new cursor and adapter are built so that the downloaded song appears in the local
			// list.
			cursorAdapter 	= new DownloadCursorAdapter(this, cursor);
			
			listViewMine.setAdapter(cursorAdapter);
			listViewMine.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			listViewMine.setOnItemLongClickListener( cursorAdapter );		

		} else if ( ( (Button) v).getText().toString().equalsIgnoreCase("UPLOAD") ) { // Ignorando maiúsculas e minúsculas

			uploadDialog.dismiss();
			uploadDialog2.show();

			// The fields are looked up after show(), which installs the dialog layout. Before that
			// the lookups can return null.
			authorNameEdit = (EditText) uploadDialog2.findViewById( R.id.edit_text_nome_autor );			
			commentsEdit = (EditText) uploadDialog2.findViewById( R.id.edit_text_comentarios_autor );

		} else if( listViewMine.getPositionForView(v) != -1 ) { // Se o evento de click partiu de uma das músicas locais
			
			// The id of the clicked local row is stored as the song id. The upload later passes it
			// to songStore.findById.
			selectedSongId = v.getId();
			
			uploadDialog.show();
            
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalBar.getLayoutParams();

            // Local songs push the bar to the right limit plus 15 px, which is 315 px at density
            // 2.
            params.leftMargin = initialLeftMargin + 15;
            
            // The layout starts with the bar centred horizontally. That rule is removed once, on
            // the first move, so that leftMargin decides the position. firstLayout makes sure the
            // removal happens only once across all callers.
            if(firstLayout) {

            	// Remove a centralização horizontal inicial da barra
            	params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            	
                firstLayout = false;            	

            }
            
			verticalBar.setLayoutParams( params );
			verticalBar.invalidate();
			
			
		} else if( listViewGlobal.getPositionForView(v) != -1 ) { // Se o evento de click partiu de uma das músicas do servidor
			
			// Hides the comment button of the previously selected row, so only one row shows it at
			// a time.
			if ( selectedRow != null ) {
				selectedRow.getChildAt(1).setVisibility(View.GONE); // Esconde o botão comentar da música que foi previamente selecionada
	            
			}
			
			selectedViewId = v.getId();
			
			// The clicked view's grandparent is the row. Child 1 of the row is its "Comentar"
			// button, and only the selected row shows it.
			selectedRow = (LinearLayout) v.getParent().getParent();
			
			selectedRow.getChildAt(1).setVisibility(View.VISIBLE); // Seleciona botão "Comentar" correspondente àquela música
            
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalBar.getLayoutParams();
            // Server songs push the bar to 10 px, the lowest x a drag accepts.
            params.leftMargin = 10;
            
            if(firstLayout) {

            	params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            	
                firstLayout = false;            	

            }
            
			verticalBar.setLayoutParams( params );
			verticalBar.invalidate();			
            
		} else if( v.getId() == R.id.proxima_pagina ) {
			
			// sortMode 0 means the spinner was reset after a search, so sortOption decides the
			// listing. The offset is pageIndex * 20, and pageIndex is incremented before the
			// multiply: from page 0 the next request uses offset 20, from page 1 it uses 40.
			if(sortMode == 3 || (sortOption == 3 && sortMode == 0))
				songTransfer.searchSongs(progressDialog, sendDialog, appContext, activity, listViewGlobal, "nome", searchText, ++pageIndex * 20);
			else if(sortMode == 1 || (sortOption == 1 && sortMode == 0))
				songTransfer.loadSongs(progressDialog, sendDialog, this, this, listViewGlobal, "ordena_por_nota", ++pageIndex * 20);
			else if(sortMode == 2 || (sortOption == 2 && sortMode == 0))
				songTransfer.loadSongs(progressDialog, sendDialog, this, this, listViewGlobal, "ordena_por_mais_novo", ++pageIndex * 20);
		} else if( v.getId() == R.id.anterior_pagina && pageIndex > 0 ) {
			
			if(sortMode == 3 || (sortOption == 3 && sortMode == 0))
				songTransfer.searchSongs(progressDialog, sendDialog, appContext, activity, listViewGlobal, "nome", searchText, --pageIndex * 20);
			else if(sortMode == 1 || (sortOption == 1 && sortMode == 0))
				songTransfer.loadSongs(progressDialog, sendDialog, this, this, listViewGlobal, "ordena_por_nota", --pageIndex * 20);
			else if(sortMode == 2 || (sortOption == 2 && sortMode == 0))
				songTransfer.loadSongs(progressDialog, sendDialog, this, this, listViewGlobal, "ordena_por_mais_novo", --pageIndex * 20);
			
		} else if( v.getId() == R.id.botao_mostrar_minhas_musicas ) {
	
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalBar.getLayoutParams();

            params.leftMargin = initialLeftMargin + 15;
            
            if(firstLayout) {

            	params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            	
                firstLayout = false;            	

            }
            
			verticalBar.setLayoutParams( params );
			verticalBar.invalidate();
		} else if( v.getId() == R.id.botao_mostrar_musicas_globais ) {
			
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalBar.getLayoutParams();
            params.leftMargin = 10;
            
            if(firstLayout) {

            	params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            	
                firstLayout = false;            	

            }
            
			verticalBar.setLayoutParams( params );
			verticalBar.invalidate();			
		}
	
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		  super.onConfigurationChanged(newConfig);

		  if(LearnBasic.bannerAdView != null && LearnBasic.bannerAdView.getAdSize() != null) {

				// If the current banner already fits the screen width it is kept. Otherwise it is
				// swapped with bannerAdViewAlt and re-added at index 0 of ll_principal.
				if(LearnBasic.bannerAdView.getAdSize().getWidth() == getScreenAdSize().getWidth()) {
					  LearnBasic.bannerAdView.resume();
			  } else {

				  // The swap only happens when the banner is currently attached to this layout.
				  if( findViewById(R.id.ll_principal).findViewById( R.id.adView ) != null ) {
	    			  LearnBasic.bannerAdView.pause();
					  ((LinearLayout) findViewById(R.id.ll_principal)).removeView( LearnBasic.bannerAdView );
					  
					  AdView adView = LearnBasic.bannerAdView;
				      LearnBasic.bannerAdView = LearnBasic.bannerAdViewAlt;
			        					  
					  LearnBasic.bannerAdViewAlt = adView;
					  
			    	  ((LinearLayout) findViewById(R.id.ll_principal)).addView( LearnBasic.bannerAdView, 0 );
			    	  
	    			  LearnBasic.bannerAdView.resume();

				} 				  
			  }
		  }
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

        activity = this;
        
        appContext = this;

        // The field is static, so it is reset here so it does not carry over from an earlier
        // instance.
        selectedViewId = -1;

        // Order matters. setupViews finds the list views that initList and loadInitialSongs use,
        // and createDialogs builds the sendDialog that the first load receives.
        setupViews();
        
        createDialogs();
        
        initList();
        
        loadInitialSongs();
        
        listViewGlobal.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    }


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {	
	
		// Picking the current order again (positions 0, 1 or 2) does nothing. Position 3 always
		// opens the search dialog again.
		if(sortMode == pos && (pos == 1 || pos == 2 || pos == 0))
			return;
		
		// Position 0 cannot be chosen by hand. The spinner goes back to the previous mode, and
		// that second callback returns early because sortMode already matches.
		if(pos == 0) {
			sortSpinner.setSelection(sortMode);
			return;
		}
		
		sortMode = pos;
		
		switch(pos) {
			case 1:
				pageIndex = 0;
				songTransfer.loadSongs(progressDialog, sendDialog, this, this, listViewGlobal, "ordena_por_nota", pageIndex * 20);
				break;
			case 2:
				pageIndex = 0;
				songTransfer.loadSongs(progressDialog, sendDialog, this, this, listViewGlobal, "ordena_por_mais_novo", pageIndex * 20);
				break;
			case 3:
				pageIndex = 0;
	        	layoutInflaterSearch		= this.getLayoutInflater();
	        	
	        	searchDialogBuilder = new AlertDialog.Builder(this);
	        	searchDialogBuilder.setView( layoutInflaterSearch.inflate(R.layout.busca_dialog, null) );
	        	searchDialogBuilder.setTitle( getString(R.string.buscar) );
	        	searchDialogBuilder.setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			
	        			searchText = ((EditText) searchDialog.findViewById( R.id.id_busca )).getText().toString();
	        			songTransfer.searchSongs(progressDialog, sendDialog, appContext, activity, listViewGlobal, "nome", searchText, pageIndex * 20);
	        			
	        		}
	        	});
	        	searchDialogBuilder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
	        		
	        	        @Override
	        	        public void onClick(DialogInterface dialog, int which) {
	        	
	        	        }
	        	    });
	        	searchDialog = searchDialogBuilder.create();
	        	searchDialog.show();
	        	
	        	// After a search, sortMode is 0 and sortOption is 3, so paging keeps using the
	        	// search text. Resetting the spinner to 0 lets the user pick search again and
	        	// still get a callback.
	        	sortMode = 0;
	        	sortOption = 3;
	        	sortSpinner.setSelection(0);
	        	
				break;							
		}
		
	}
	

	@Override
	protected void onPause() {
        super.onPause();	
        
        if(LearnBasic.bannerAdView != null) {
			  LearnBasic.bannerAdView.pause();

			  if( findViewById(R.id.ll_principal).findViewById( R.id.adView ) != null ) {
		      	
		    	  ((LinearLayout) findViewById(R.id.ll_principal)).removeView( LearnBasic.bannerAdView );
		    	  
			  }          
		  }		  
		  
		  // The database is closed on every pause and reopened in onResume.
		  songStore.close();
				
    }

	
	@Override
	protected void onResume() {
        super.onResume();
        
		if( LearnBasic.bannerAdView != null && LearnBasic.bannerAdView.getAdSize() != null) {
			
				// Same width check as on a configuration change. Here the views are swapped
				// whether or not the banner is attached, and it is added afterwards if missing.
				if(LearnBasic.bannerAdView.getAdSize().getWidth() == getScreenAdSize().getWidth()) {
					LearnBasic.bannerAdView.resume();
			  } else {
				  
				  AdView adView = LearnBasic.bannerAdView;
			      LearnBasic.bannerAdView = LearnBasic.bannerAdViewAlt;
		        					  
				  LearnBasic.bannerAdViewAlt = adView;
				  
				  LearnBasic.bannerAdView.resume();
				      
    			  LearnBasic.bannerAdViewAlt.pause();
				  
			  }

		  // The banner goes at index 0 so it sits above the rest of ll_principal. The check avoids
		  // adding it twice.
		  if( findViewById(R.id.ll_principal).findViewById( R.id.adView ) == null ) {

	    		  ((LinearLayout) findViewById(R.id.ll_principal)).addView(LearnBasic.bannerAdView, 0);	    		  
		  }
		}

		// onResume also runs right after onCreate, so openDatabase is called a second time after
		// initList has already opened it.
		if(songStore == null)
			initList();
		
		songStore.openDatabase();
	
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent me) {
		
        if(v.getId() == R.id.menos_nota || v.getId() == R.id.mais_nota) {
  	    	if ( me.getAction() == MotionEvent.ACTION_DOWN ) {
  	       		// Only one repeat thread may run at a time. activeRepeats stays above 0 until the
  	       		// old loop finishes its last 200 ms sleep, so a quick second press cannot start a
  	       		// parallel thread.
  	       		if ( !repeating && activeRepeats == 0 ) {
  	       			repeating = true;
      	            startRatingRepeat(v);     
  	       		}
  	    	} else if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL){
  	       		// Clearing the flag stops the loop after at most one more 200 ms sleep.
  	       		repeating = false;
  	       	}		
        }
		
		// The bar is only dragged while the raw x is between 10 and initialLeftMargin + 12. Its
		// left margin then follows the finger exactly.
		if ( v.getId() == R.id.barra_vertical && !(me.getRawX() < 10 || me.getRawX() > initialLeftMargin + 12) ) {
    		
	
			if ( me.getAction() == MotionEvent.ACTION_MOVE) {
	            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
	   
	            params.leftMargin = (int) me.getRawX();
	            
	            if(firstLayout) {
	            	
	            	params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
	
	                firstLayout = false;            	
	
	            }
				
	            v.setLayoutParams(params);
			}
			verticalBar.invalidate();

		}
		
		  // Every touch is reported as consumed, including those on the rating buttons.
		  return true;
    }

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

    
}
