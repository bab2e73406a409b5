package app.songs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.allelia.criacao.ShareDownload;
import com.allelia.criacao.Song;
import com.allelia.learnsing.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// Envio de informacoes para servidor
public class SongTransfer {
	/**
	 * All operations share these fields, and each task reads them only when it runs. A second call
	 * on the same instance before the first task finishes changes what the first task sends or
	 * where it shows its result.
	 */
	private ProgressDialog progressDialog;
	private List<Song> songs;        
	private AlertDialog dialog;
	Context context;
	Activity activity;
	public ListView listView;

	// Dados para upload
	Song song;
	String authorName;
	String authorNote;
	
	// Dados do download
	private String order;
	String searchName;
	private int songId;
	private int rating;
	private int offset;
	
	
	// Envia comentario
	public void sendComment(ProgressDialog progressDialog,AlertDialog dialog,Context context,Activity activity,int songId,int rating) {
		// Guarda parametros
		this.songId = songId;
		this.rating = rating;
		this.context = context;
		this.activity = activity;
		// The progress dialog cannot be cancelled by the user and stays up until the task's
		// onPostExecute dismisses it.
		this.progressDialog = ProgressDialog.show(context, context.getString(R.string.Aguarde), context.getString(R.string.Enviando), false, false);
		this.dialog = dialog;
		new RatingSender().execute(ShareDownload.serverUrl);
	}
	
	
	// Realiza upload da musica
	public void uploadSong(ProgressDialog progressDialog,AlertDialog dialog,Context context,Activity activity,Song song,String authorName,String authorNote) {
			// Guarda parametros
			this.authorName = authorName;
			this.authorNote = authorNote;
			this.song = song;
			this.context = context;
			this.activity = activity;
			this.progressDialog = ProgressDialog.show(context, context.getString(R.string.Aguarde), context.getString(R.string.Enviando), false, false);
			this.dialog = dialog;
			new SongUploader().execute(ShareDownload.serverUrl);        
	}

	// Realiza download da musica
	public void loadSongs(ProgressDialog progressDialog,AlertDialog dialog,Context context,Activity activity,ListView listView,String order,int offset) {
		// Guarda parametros
		this.order = order;
		this.listView = listView;
		this.context = context;
		this.activity = activity;
		this.offset = offset;
		this.progressDialog = ProgressDialog.show(context, context.getString(R.string.Aguarde), context.getString(R.string.Recebendo_musica_servidor), false, false);
		this.dialog = dialog;
		new SongListLoader().execute(ShareDownload.serverUrl);        
	}
	
	// Busca musicas pelo nome
	public void searchSongs(ProgressDialog progressDialog,AlertDialog dialog,Context context,Activity activity,ListView listView,String order,String searchName,int offset) {
		// Guarda parametros
		this.order = order;
		this.listView = listView;
		this.context = context;
		this.activity = activity;
		this.offset = offset;
		this.searchName = searchName;
		this.progressDialog = ProgressDialog.show(context, context.getString(R.string.Aguarde), context.getString(R.string.Recebendo_musica_servidor), false, false);
		this.dialog = dialog;
		new SongListLoader().execute(ShareDownload.serverUrl);        
	}



	// Envia comentario para o servidor
	public class RatingSender extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			// Cria o objeto para comunicacao com o servidor
			HttpRequester httpRequester = new HttpRequester(ShareDownload.serverUrl); // Iniciando

			// Inicializa conteudo para postagem
			ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();

			// Define a operacao no servidor
			postData.add(new BasicNameValuePair("estado", "envio_comentario"));
			// Coloca a nota
			postData.add(new BasicNameValuePair("id_song", String.valueOf(songId)));
			postData.add(new BasicNameValuePair("nota", String.valueOf(rating)));
			
			// String e retornada com a resposta do servidor
			String resultString = httpRequester.post("",postData);
			
			// Apenas teste do resultado
			if (resultString != null) {
				// Any non-null reply counts as success. The body is never inspected, so an empty
				// reply also returns "true".
				return "true";
			} else {
				return "Falha";
			}

		}

		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// The success title is set before the check, and the failure branch overwrites it.
			dialog.setTitle(context.getString(R.string.Enviado_com_sucesso));
			if (result.equals("true")) {
				dialog.show();
			} else {
				dialog.setTitle(context.getString(R.string.Falha_ao_enviar));
				dialog.show();
			}
		}
	}    

	
	
	/**
	 * Posts a listing request, parses the reply into songs and binds one page to listView.
	 */
	public class SongListLoader extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			// Cria o objeto para comunicacao com o servidor
			HttpRequester httpRequester = new HttpRequester(ShareDownload.serverUrl); // Iniciando

			// Inicializa conteudo para postagem
			ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();

			// Define a operacao no servidor
			postData.add(new BasicNameValuePair("estado", "basica"));

			// Coloca parametros de ordenacao e offset
			postData.add(new BasicNameValuePair("ordenacao", order));
			postData.add(new BasicNameValuePair("offset", String.valueOf(offset)));
			
			// Se existir um nome para ser procurado ele e adicionado
			if(order.equals("nome")) {
				postData.add(new BasicNameValuePair("nome", searchName));
			}
			
			// String e retornada com a resposta do servidor
			String resultString = null;
			if (!postData.isEmpty()) {
				resultString = httpRequester.post("",postData);
			} else {
				return "Falha";
			}


			// Se nao for nulo converte String json para Classe
			if (resultString != null && resultString.length()!=0) {
				// The reply is JSON objects joined with no separator. It is split at each "}{",
				// and the cut at index+1 keeps the closing brace on the left part. For example,
				// "{A}{B}{C}" yields "{A}" first and leaves "{B}{C}". The last object is parsed
				// after the loop.
				try {
					// Lista para guardar musicas
					songs = new ArrayList<Song>();
					
					// Quebra json de cada musica
					while(resultString.indexOf("}{")!=-1) {
						// Cria um objeto json com o json da musica gerado
						JSONObject jObject = new JSONObject(resultString.substring(0, resultString.indexOf("}{")+1));
						// Atualiza resultString
						resultString = resultString.substring(resultString.indexOf("}{")+1);
						// Grava dados da musica do json em um objeto Song
						songs.add(new Song(jObject.getInt("id_song"), jObject.getString("nome"), jObject.getDouble("acum_rating"), 
								Song.parseIntMatrix(jObject.getString("notas")), Song.parseIntMatrix(jObject.getString("intervalos")), 
								Song.parseStringMatrix(jObject.getString("letra")), jObject.getString("author_name"),jObject.getString("author_note")));
					}
					
					// Grava dados da musica do json em um objeto Song
					JSONObject jObject = new JSONObject(resultString);
					// Every key must be present in every object, or the JSONException fails the
					// whole page.
					songs.add(new Song(jObject.getInt("id_song"), jObject.getString("nome"), jObject.getDouble("acum_rating"), 
							Song.parseIntMatrix(jObject.getString("notas")), Song.parseIntMatrix(jObject.getString("intervalos")), 
							Song.parseStringMatrix(jObject.getString("letra")), jObject.getString("author_name"),jObject.getString("author_note")));

					// Defini como true se a conversao foi executada corretamente
					return "true";
				} catch (JSONException e) {
					// songs may hold a partial list here, but "Falha" keeps it out of the adapter.
					e.printStackTrace();
					// Retorna falha se houver erro na conversao
					return "Falha";
				}
			} else {
				// Resposta vazia: lista sem musicas
				songs = new ArrayList<Song>();
				// A null reply is a failed request, which keeps the current list.
				return resultString != null ? "true" : "Falha";
			}
		}

		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// On failure the current adapter is kept, and no dialog is shown.
			if (result.equals("true")) {
				// The adapter is replaced with this page only; earlier pages are not kept.
				ShareDownload.songListAdapter = new SongListAdapter(activity.getBaseContext(), songs);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setAdapter(ShareDownload.songListAdapter);
				// Se a quantidade de musica for 20 poe botao de proxima pagina
				if(songs.size()==20) {
				activity.findViewById(R.id.proxima_pagina).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public class SongUploader extends AsyncTask<String, Void, String> {
	     @Override
	     protected String doInBackground(String... urls) {
	        String authorNamen = new String();
	        String authorNoten = new String();
	        
	 		// Objeto para comunicacao com o servidor
	 		HttpRequester httpRequester; // Iniciando
	 		httpRequester = new HttpRequester(ShareDownload.serverUrl);

	 		// Inicializa conteudo para postagem
	 		ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();

	 		// Define a operacao no servidor
	 		postData.add(new BasicNameValuePair("estado", "insere_song"));
	 		// Name, notes and intervals are required. A missing one returns "false" before any
	 		// request is made.
	 		if(song.getName().length()!=0) {
	 			postData.add(new BasicNameValuePair("nome",song.getName()));
	 		} else return "false";

	 		if(song.getNotesString()!=null) {
	 			postData.add(new BasicNameValuePair("notas", song.getNotesString()));
	 		} else return "false";
	 		if(song.getIntervalsString()!=null) {
	 			postData.add(new BasicNameValuePair("intervalos", song.getIntervalsString()));
	 		} else return "false";
	 		postData.add(new BasicNameValuePair("letra", song.getTextString()));
	        
	        if(authorName==null || authorName.length()==0) {
	        	authorNamen = "";
	        } else {
	        	// Non-empty author fields are sent wrapped in single quotes, e.g. abc becomes
	        	// 'abc'. Null or empty fields are sent as "".
	        	authorNamen = "\'"+authorName.concat("\'");        	
	        }
	        if(authorNote==null || authorNote.length()==0) {
	        	authorNoten = "";
	        } else {
	        	authorNoten = "\'"+authorNote.concat("\'");        	
	        }
	 		postData.add(new BasicNameValuePair("author_name",authorNamen));
	 		postData.add(new BasicNameValuePair("author_note", authorNoten));
	 		
	 		// String e retornada com a resposta do servidor
	 		String resultString = httpRequester.post("",postData);
	 		
	 		// Verifica se houve resposta do servidor
	         if(resultString!=null) {
	         // Any non-null reply counts as success. The body is not checked.
	         return "true";
	         } else
	         return "false";
	     }

	     // onPostExecute exibe uma mensagem de envio com sucesso
	     @Override
	     protected void onPostExecute(String result) {
	        progressDialog.dismiss();
	        if(result.contentEquals("true")) {
	        	dialog.setTitle(context.getString(R.string.enviado_com_sucesso));
	            
	        	dialog.show();
	        } else {
	            dialog.setTitle(context.getString(R.string.erro_no_envio));
	            dialog.show(); 
	        }
	     }
	   }
}
