/*
 * Turns each <kk>…</kk> element met by Html.fromHtml into display text. Nothing happens when the
 * tag opens. When it closes, the JSON object at the end of the text built so far is parsed as a
 * Chat_bean and replaced in place. Type 4 beans become an image key taken from their identifier,
 * and other beans become their text with a clickable span over it.
 */
package cn.com.pelrovio.projectk.act.person;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.com.pelrovio.projectk.domain.Chat_bean;

import com.google.gson.Gson;

import org.xml.sax.XMLReader;

public class CustomTagHandler implements Html.TagHandler{

    /**
     * Bounds of the JSON in output, set again on every closing tag; stopIndex is one past the last
     * "}".
     */
    private int startIndex=0;
    private int stopIndex=0;
    @Override
    public void handleTag(boolean opening, String tag, Editable output,
            XMLReader xmlReader) {
        // Only kk is handled, in any letter case; other unknown tags are left to Html's default
        // handling.
        if(tag.toLowerCase().equals("kk")){
            if(opening)
            {
            	
            	startGame(tag,output,xmlReader);
            	
            }
            else
            {
            	
            	endGame(tag,output,xmlReader);
            }
                       
        }
        
    }

    public void startGame(String tag,Editable output, XMLReader xmlReader)
    { 
    	
    }
    
    
    public void endGame(String tag,Editable output, XMLReader xmlReader)
    {

    		// The closing tag fires after the element's content has been appended, so the JSON is
    		// the last braced run in output. With no "{" the index is -1 and substring throws,
    		// which the catch below absorbs, leaving output unchanged.
    		startIndex=output.toString().lastIndexOf("{");
    		stopIndex=output.toString().lastIndexOf("}")+1;
    		Gson gson = new Gson();
    		String substr = output.toString().substring(startIndex, stopIndex);
    		try {
    			Chat_bean chat = gson.fromJson(substr, Chat_bean.class);
    			if(chat.getType() == 4)
    			{
    				// With a null or empty identifier the raw JSON stays in output.
    				if(chat.getIdentifier() != null && !chat.getIdentifier().equals(""))
    				{
    					String sub = chat.getIdentifier();
    					if(sub.contains("qq"))
    					{
    						// Takes the file name between the last "/" and the last "."; for a
    						// path ending "/005.gif" this is "005", stripped to "5", lowered by
    						// one to "4", so the text becomes "b4".
    						String qqface = sub.substring(sub.lastIndexOf("/")+1,sub.lastIndexOf("."));
    						if(qqface.startsWith("00"))
    						{
    							qqface = qqface.replaceFirst("00", "");
    						}
    						else if(qqface.startsWith("0"))
    						{
    							qqface = qqface.replaceFirst("0", "");
    						}
    						
    						qqface =  Integer.valueOf(qqface)- 1 +"" ;
    						output.replace(startIndex, stopIndex, "b"+qqface);
    					}
    					else
    					{
    						output.replace(startIndex, stopIndex, sub.substring(sub.lastIndexOf("/")+1,sub.lastIndexOf(".")));
    					}
    					
    				}
    			}
    			else
    			{	
    				if(chat.getType() == 2){
    					output.replace(startIndex, stopIndex, chat.getText());			
    				}else{
    					output.replace(startIndex, stopIndex, chat.getText());

    				}
    				// The span covers exactly the replacement text, starting at startIndex and
    				// running for its length.
    				output.setSpan(new GameSpan(chat), startIndex, startIndex+chat.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
    			}
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
 
    }
    

    
    
    private class GameSpan extends ClickableSpan implements View.OnClickListener{
         
    	Chat_bean chat;
    	GameSpan(Chat_bean chat) {
            this.chat = chat;
        }

        @Override
        public void onClick(View widget) {
        	System.out.println(chat.getText());

        }

        
                 
    }
    
}
