package app.songs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The request and response are stored in fields, so an instance handles one post at a time.
 */
public class HttpRequester {
	
	// URL base do servidor
	String baseUrl = "";
	
	private String responseText;
	
	HttpResponse response = null;
	HttpPost request = null;
	
	DefaultHttpClient client;

	
	public HttpRequester(String baseUrl) {	
		
		// Define os parametros da conexao
		HttpParams httpParameters = new BasicHttpParams();
		// Connect and read each time out after 10 s (10000 ms).
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		// Cria o cliente
		client = new DefaultHttpClient(httpParameters);
		
		// Grava a url base
		this.baseUrl = baseUrl;
	}
	
	// Executa um requisicao do tipo post passando parametros e paginas
	public String post(String page, List<NameValuePair> postData)
	{
		// Callers pass "" as the page, so the post goes to baseUrl itself.
		String url = baseUrl+page;
		responseText = null;
		request = new HttpPost(url);
		try {
			// If encoding fails, the request is sent with no body.
			request.setEntity(new UrlEncodedFormEntity(postData, "utf-8")); //Coloca dados para serem enviados
		} catch (UnsupportedEncodingException e) {
			// Exibe exceturo na criacao da entidade se houver
			e.printStackTrace();
		}
		try {
			response = client.execute(request); // Envia requisicao
		} catch (Exception e) {
			// Trata a excessao: aborta com ou sem mensagem de erro
			return null;
		}
		try {
			if(response!=null) {
			responseText = EntityUtils.toString(response.getEntity()); // Recebe resposta em uma string
			}
		} catch (IOException e) {	
			return null;
		}
		// Null means failure. An empty string is a valid reply.
		return responseText;
	}
	
}
