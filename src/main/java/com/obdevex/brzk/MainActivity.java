package com.obdevex.brzk;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends PortugueseActivity {
 private static final String[] SERIES_CATEGORIES={"Todas","Drama","Comédia","Crime","Documentário","Ação","Animação","Família","Mistério","Ficção científica","Reality","Infantil"};
 static final String[] CATEGORY_NAMES={"Todos","Minha lista","Esportes","Canais de filmes","Canais de séries","Notícias","Infantis","Música","Outros canais"};
 private static final String[] FILM_CATEGORIES={"Lançamentos","Todos (A-Z)","Ação","Aventura","Comédia","Drama","Terror","Romance","Animação","Documentário","Ficção científica","Suspense"};
 /**
  * Must stay in the same order and length as FILM_CATEGORIES.
  */
 private static final String[] FILM_FEEDS={"lancamentos.xml","page.xml","acao.xml","aventura.xml","comedia.xml","drama.xml","terror.xml","romance.xml","animacao.xml","documentario.xml","ficcaocientifica.xml","suspense.xml"};
 private final Handler handler=new Handler(Looper.getMainLooper()); private final ExecutorService network=Executors.newFixedThreadPool(2); private final Map<Integer,String> verifiedAccounts=new HashMap<>();
 private final List<CatalogRepository.Channel> visible=new ArrayList<>(); private final List<VodRepository.Entry> visibleVod=new ArrayList<>(); private final Map<String,List<VodRepository.Entry>> vodCache=new HashMap<>(); private final PosterLoader posters=new PosterLoader(); private String[] activeCategories;
 private CatalogRepository.Catalog catalog; private CatalogRepository.Channel selected; private PlayerView playerView; private ExoPlayer player; private EditText search; private Button categoryButton,liveButton,filmsButton,seriesButton,refreshButton,expandButton,previousPage,nextPage; private ImageView welcomeArt; private ListView channelList; private GridView vodGrid; private BaseAdapter vodAdapter; private ArrayAdapter<String> channelAdapter; private LinearLayout sidebar,topBar,playerOverlay,pageControls; private TextView heading,status,sectionHint; private ProgressBar spinner;
 /**
  * generation and sourceAttempt are volatile because pool threads read them to decide whether to
  * stop. bufferingToken ties delayed callbacks to one buffering spell.
  */
 private List<VodRepository.Entry> vodEntries=new ArrayList<>(); private int categoryIndex=0,filmPage=1,lastGridFocus=-1,lastChannelFocus=-1,catalogRequest=0; private String section="TV ao vivo",loadingVodKey; private volatile int generation=0; private int sourceIndex=0; private volatile int sourceAttempt=0; private int bufferingToken=0; private boolean fullscreen=false,readyOnce=false; private int reconnectsForSource=0,retriedSourceIndex=-1; private long bufferingSinceMs=0,lastStallAtMs=0; private int recentStalls=0;

 @Override public void onCreate(Bundle bundle){super.onCreate(bundle); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
  // The splash shows for 900 ms, and the home screen is built only if the activity is still alive.
  ImageView splash=new ImageView(this); splash.setBackgroundColor(Color.rgb(16,14,21)); splash.setImageResource(R.drawable.splash); splash.setScaleType(ImageView.ScaleType.FIT_CENTER); setContentView(splash); handler.postDelayed(()->{if(!isFinishing()){showHome(); loadChannels();}},900);}
 private void showHome(){activeCategories=CATEGORY_NAMES; LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0B111C);
  topBar=new LinearLayout(this); topBar.setOrientation(LinearLayout.HORIZONTAL); topBar.setGravity(Gravity.CENTER_VERTICAL); topBar.setPadding(dp(18),dp(5),dp(18),dp(5)); topBar.setBackgroundColor(0xFF14202C); root.addView(topBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(72)));
  ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.ic_launcher); logo.setScaleType(ImageView.ScaleType.CENTER_CROP); topBar.addView(logo,new LinearLayout.LayoutParams(dp(58),dp(58)));
  TextView brand=label("GORDO SABIO  ·  BRAZUKA",21,0xFFFFD66C); brand.setTypeface(Typeface.DEFAULT_BOLD); brand.setPadding(dp(14),0,dp(16),0); topBar.addView(brand,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
  LinearLayout nav=new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); liveButton=button("◉  TV ao vivo",()->showSection("TV ao vivo")); filmsButton=button("▣  Filmes",()->showSection("Filmes")); seriesButton=button("▤  Séries",()->showSection("Séries")); nav.addView(liveButton,new LinearLayout.LayoutParams(dp(150),dp(54))); nav.addView(filmsButton,new LinearLayout.LayoutParams(dp(138),dp(54))); nav.addView(seriesButton,new LinearLayout.LayoutParams(dp(138),dp(54))); topBar.addView(nav);
  LinearLayout shell=new LinearLayout(this); shell.setOrientation(LinearLayout.HORIZONTAL); root.addView(shell,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
  sidebar=new LinearLayout(this); sidebar.setOrientation(LinearLayout.VERTICAL); sidebar.setBackgroundColor(0xFF101B27); sidebar.setPadding(dp(14),dp(10),dp(14),dp(10)); shell.addView(sidebar,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,.30f));
  TextView browse=label("EXPLORAR",13,0xFFFFD66C); browse.setTypeface(Typeface.DEFAULT_BOLD); browse.setPadding(dp(8),0,0,0); sidebar.addView(browse,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(35))); categoryButton=button("Categorias ▾",this::chooseCategory); categoryButton.setTextSize(16); categoryButton.setSingleLine(true); categoryButton.setEllipsize(TextUtils.TruncateAt.END); categoryButton.setContentDescription("Escolher categoria"); sidebar.addView(categoryButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54))); updateCategoryButton();
  search=new EditText(this); search.setSingleLine(true); search.setTextColor(Color.WHITE); search.setHintTextColor(0xFFCCCCCC); search.setHint("Buscar canal"); search.setTextSize(17); search.setPadding(dp(14),0,dp(10),0); search.setBackground(cardBackground(false)); sidebar.addView(search,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54)));
  search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} @Override public void onTextChanged(CharSequence s,int a,int b,int c){filter(s.toString());} public void afterTextChanged(Editable s){}});
  sectionHint=label("",16,0xFFDCDCE1); sectionHint.setPadding(dp(8),dp(8),dp(8),dp(8)); sidebar.addView(sectionHint,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
  channelList=new ListView(this); channelList.setDividerHeight(dp(1)); channelList.setCacheColorHint(Color.TRANSPARENT); channelList.setSelector(new ColorDrawable(Color.TRANSPARENT)); sidebar.addView(channelList,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
  // Positions index visible or visibleVod depending on section. The bounds check covers a click
  // arriving after the list was refiltered.
  channelList.setOnItemClickListener((parent,view,position,id)->{ if(section.equals("TV ao vivo")){ if(position>=0&&position<visible.size()) playChannel(visible.get(position)); } else if(position>=0&&position<visibleVod.size()) showVodEntry(visibleVod.get(position)); });
  channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){ if(position!=lastChannelFocus){lastChannelFocus=position; if(channelAdapter!=null)channelAdapter.notifyDataSetChanged();}} public void onNothingSelected(AdapterView<?> parent){}});
  pageControls=new LinearLayout(this); previousPage=button("◀ Anterior",()->{if(filmPage>1){filmPage--;loadVod();}}); nextPage=button("Próxima ▶",()->{filmPage++;loadVod();}); pageControls.addView(previousPage,new LinearLayout.LayoutParams(0,dp(48),1)); pageControls.addView(nextPage,new LinearLayout.LayoutParams(0,dp(48),1)); sidebar.addView(pageControls);
  // The VOD refresh drops any in-flight request and empties both caches so the reload goes to the
  // network.
  refreshButton=button("Atualizar canais",()->{ if(section.equals("TV ao vivo")) loadChannels(); else {catalogRequest++; loadingVodKey=null; vodCache.clear(); VodRepository.clearCache(); loadVod();}}); sidebar.addView(refreshButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54)));
  Button personal=button("Carregar minha lista M3U",this::editPersonalList); sidebar.addView(personal,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48)));
  FrameLayout playerArea=new FrameLayout(this); shell.addView(playerArea,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,.70f)); playerView=new PlayerView(this); playerView.setUseController(true); playerView.setBackgroundColor(Color.BLACK); playerArea.addView(playerView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
  welcomeArt=new ImageView(this); welcomeArt.setImageResource(R.drawable.ic_launcher); welcomeArt.setScaleType(ImageView.ScaleType.FIT_CENTER); welcomeArt.setBackgroundColor(0xFF0B111C); playerArea.addView(welcomeArt,new FrameLayout.LayoutParams(dp(260),dp(260),Gravity.CENTER));
  vodGrid=new GridView(this); vodGrid.setNumColumns(3); vodGrid.setHorizontalSpacing(dp(12)); vodGrid.setVerticalSpacing(dp(14)); vodGrid.setPadding(dp(18),dp(98),dp(18),dp(18)); vodGrid.setClipToPadding(false); vodGrid.setBackgroundColor(0xFF0B111C); vodGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
  vodGrid.setOnItemClickListener((parent,view,position,id)->{ if(position>=0&&position<visibleVod.size()) showVodEntry(visibleVod.get(position)); });
  vodGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){ if(position!=lastGridFocus){lastGridFocus=position; if(vodAdapter!=null)vodAdapter.notifyDataSetChanged();}} public void onNothingSelected(AdapterView<?> parent){}});
  playerArea.addView(vodGrid,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); vodGrid.setVisibility(View.GONE);
  playerOverlay=new LinearLayout(this); playerOverlay.setOrientation(LinearLayout.VERTICAL); playerOverlay.setPadding(dp(24),dp(18),dp(24),dp(18)); playerOverlay.setBackgroundColor(0xDD14202C); playerArea.addView(playerOverlay,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP));
  heading=label("Escolha um canal",24,Color.WHITE); heading.setTypeface(Typeface.DEFAULT_BOLD); playerOverlay.addView(heading); status=label("Use as categorias e selecione um canal",16,0xFFB8C8D5); playerOverlay.addView(status);
  spinner=new ProgressBar(this); playerArea.addView(spinner,new FrameLayout.LayoutParams(dp(50),dp(50),Gravity.CENTER)); spinner.setVisibility(View.GONE);
  expandButton=button("Tela cheia",()->toggleFullscreen()); FrameLayout.LayoutParams expandParams=new FrameLayout.LayoutParams(dp(185),dp(52),Gravity.BOTTOM|Gravity.RIGHT); expandParams.setMargins(0,0,dp(18),dp(18)); playerArea.addView(expandButton,expandParams);
  setContentView(root); initPlayer(); showSection("TV ao vivo"); }

 /**
  * Changing section bumps catalogRequest and clears loadingVodKey so an in-flight load for the old
  * section is discarded. categoryIndex is reset to 0 because the three category arrays differ in
  * meaning and length.
  */
 private void showSection(String next){if(!section.equals(next)){catalogRequest++; loadingVodKey=null;} section=next; boolean live=section.equals("TV ao vivo"), films=section.equals("Filmes"); categoryButton.setVisibility(View.VISIBLE); search.setVisibility(View.VISIBLE); channelList.setVisibility(live?View.VISIBLE:View.GONE); vodGrid.setVisibility(live?View.GONE:View.VISIBLE); playerView.setVisibility(live?View.VISIBLE:View.GONE); welcomeArt.setVisibility(live&&selected==null?View.VISIBLE:View.GONE); expandButton.setVisibility(live?View.VISIBLE:View.GONE); if(!live&&player!=null)player.pause(); sectionHint.setVisibility(live?View.GONE:View.VISIBLE); pageControls.setVisibility(View.GONE); liveButton.setBackground(cardBackground(live)); filmsButton.setBackground(cardBackground(films)); seriesButton.setBackground(cardBackground(section.equals("Séries"))); refreshButton.setText(live?"Atualizar canais":"Atualizar catálogo"); search.setHint(live?"Buscar canal":films?"Buscar filme":"Buscar série"); search.setText(""); activeCategories=live?CATEGORY_NAMES:films?FILM_CATEGORIES:SERIES_CATEGORIES; categoryIndex=0; updateCategoryButton();
 // Clearing vodEntries and filtering empties the grid while the new catalog loads.
 if(live){filter(search.getText().toString());} else {heading.setText(films?"Filmes":"Séries"); status.setText("Carregando catálogo…"); sectionHint.setText("Carregando títulos…"); vodEntries=new ArrayList<>(); filter(""); loadVod();}}
 /**
  * The key is "series" for all series, or "films-<feed>-<page>" for films. The same key already
  * loading is ignored. Taking a new catalogRequest number makes any older response stale. A cache
  * hit returns at once and never touches the network.
  */
 private void loadVod(){if(section.equals("TV ao vivo")||sectionHint==null)return; String current=section; String feed=currentFilmFeed(); int page=filmPage; String key=current.equals("Séries")?"series":"films-"+feed+"-"+page; if(key.equals(loadingVodKey))return; pageControls.setVisibility(current.equals("Filmes")&&!feed.equals("lancamentos.xml")?View.VISIBLE:View.GONE); previousPage.setEnabled(page>1); sectionHint.setText("Carregando "+current+"…"); status.setText("Carregando catálogo de "+current+"…"); spinner.setVisibility(View.VISIBLE); int request=++catalogRequest; List<VodRepository.Entry> cached=vodCache.get(key); if(cached!=null){loadingVodKey=null; vodEntries=cached; spinner.setVisibility(View.GONE); filter(search.getText().toString()); return;} loadingVodKey=key;
  // The result is applied only if no newer request or section change has happened since. On
  // failure the entries already on screen are kept and only the messages change.
  network.execute(()->{try{List<VodRepository.Entry> loaded=current.equals("Séries")?VodRepository.series():VodRepository.movies(feed,page);runOnUiThread(()->{if(!isFinishing()&&request==catalogRequest){loadingVodKey=null;vodCache.put(key,loaded);vodEntries=loaded;spinner.setVisibility(View.GONE);filter(search.getText().toString());}});}catch(Exception error){runOnUiThread(()->{if(!isFinishing()&&request==catalogRequest){loadingVodKey=null;spinner.setVisibility(View.GONE);sectionHint.setText("Não foi possível carregar o catálogo. Pressione Atualizar catálogo.\n"+describeError(error));status.setText("Catálogo indisponível no momento");}});}});
 }
 /**
  * Without a direct video or a movie or series slug, the dialog offers no play button.
  */
 private void showVodEntry(VodRepository.Entry entry){heading.setText(entry.title); status.setText(entry.date.isEmpty()?section:section+" · "+entry.date); String message=entry.info.isEmpty()?"Descrição indisponível.":entry.info; AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle(entry.title).setMessage(message).setNegativeButton("Fechar",null); if(!VodRepository.directVideo(entry.link)&&VodResolver.movieSlug(entry.link).isEmpty()&&VodResolver.seriesSlug(entry.link).isEmpty()) builder.setMessage(message+"\n\nEsta fonte precisa de um resolvedor do Brazuka que ainda não está disponível."); else builder.setPositiveButton("Reproduzir",(dialog,which)->startActivity(new Intent(this,VodActivity.class).putExtra("title",entry.title).putExtra("link",entry.link))); builder.show();}

 /**
  * Only channel-server streams use this factory; direct sources build their own in tryNextSource.
  */
 private void initPlayer(){DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent("XC-IPTV").setConnectTimeoutMs(15000).setReadTimeoutMs(30000).setAllowCrossProtocolRedirects(true);
  DefaultDataSource.Factory source=new DefaultDataSource.Factory(this,http);
  // Start playback after 10 s buffered, resume after a rebuffer at 12 s, and keep between 30 s and
  // 120 s ahead.
  DefaultLoadControl loadControl=new DefaultLoadControl.Builder().setBufferDurationsMs(30_000,120_000,10_000,12_000).build();
  // Stall handling keys off two counters. A buffering spell after the first READY that lasts at
  // least 1 s counts as a stall, and the count resets when the previous stall was over 120 s ago.
  // Each READY bumps bufferingToken so pending timers from the last buffering spell do nothing.
  // When BUFFERING follows an earlier stall, a 1 s timer tries a same-or-lower quality source.
  // Separately, a watchdog retries after 25 s, or 30 s before the first READY. Example: a 2 s
  // stall at t=0 sets recentStalls=1, so buffering again at t=60 s switches source if it lasts 1
  // s. STATE_ENDED on a live channel is treated as a failure.
  player=new ExoPlayer.Builder(this).setLoadControl(loadControl).setMediaSourceFactory(new DefaultMediaSourceFactory(source)).build(); playerView.setPlayer(player); playerView.setControllerAutoShow(false); playerView.setControllerShowTimeoutMs(10_000); player.addListener(new Player.Listener(){@Override public void onPlaybackStateChanged(int state){ if(state==Player.STATE_READY&&selected!=null){if(bufferingSinceMs>0){long now=SystemClock.elapsedRealtime(); if(now-bufferingSinceMs>=1_000){if(now-lastStallAtMs>120_000)recentStalls=0; recentStalls++; lastStallAtMs=now;} bufferingSinceMs=0;} readyOnce=true; spinner.setVisibility(View.GONE); status.setText("Reproduzindo · "+currentQuality()); bufferingToken++; } else if(state==Player.STATE_BUFFERING&&selected!=null){if(readyOnce){bufferingSinceMs=SystemClock.elapsedRealtime(); if(SystemClock.elapsedRealtime()-lastStallAtMs>120_000)recentStalls=0;} spinner.setVisibility(View.VISIBLE); status.setText("Carregando "+selected.name+"…"); final int token=++bufferingToken; final int mediaGeneration=generation; if(readyOnce&&recentStalls>=1 )handler.postDelayed(()->{if(generation==mediaGeneration&&bufferingToken==token&&player!=null&&player.getPlaybackState()==Player.STATE_BUFFERING) switchToStableSource();},1_000); handler.postDelayed(()->{if(generation==mediaGeneration&&bufferingToken==token&&player!=null&&player.getPlaybackState()==Player.STATE_BUFFERING) retryCurrentSourceOrNext();},readyOnce?25_000:30_000); } else if(state==Player.STATE_ENDED&&selected!=null) handler.post(MainActivity.this::retryCurrentSourceOrNext); }

 // Retry is posted rather than run inside the listener callback.
 @Override public void onPlayerError(@NonNull PlaybackException error){handler.post(MainActivity.this::retryCurrentSourceOrNext);} }); }

 /**
  * verifiedAccounts is cleared because cached accounts are keyed by server number of the previous
  * catalog. If loading fails, the old catalog stays in use.
  */
 private void loadChannels(){status.setText("Atualizando canais…"); spinner.setVisibility(View.VISIBLE); network.execute(()->{ try{CatalogRepository.Catalog loaded=CatalogRepository.load(getPreferences(MODE_PRIVATE).getString("personal_m3u","")); runOnUiThread(()->{ if(isFinishing())return; catalog=loaded; synchronized(verifiedAccounts){verifiedAccounts.clear();} filter(search.getText().toString()); spinner.setVisibility(View.GONE); if(selected==null&&section.equals("TV ao vivo")&&!visible.isEmpty()) channelList.requestFocus(); if(selected==null&&section.equals("TV ao vivo")) status.setText(loaded.channels.size()+" canais · Escolha um para reproduzir"); }); }catch(Exception error){ runOnUiThread(()->{ if(isFinishing())return; spinner.setVisibility(View.GONE); String message=describeError(error); if(section.equals("TV ao vivo")) status.setText("Não foi possível carregar a lista. Pressione Atualizar canais.\n"+message); }); } }); }

 /**
  * An empty value passes the scheme check and is saved as an empty list address. Saving or
  * removing stops playback because the selected channel may not exist in the new catalog.
  */
 private void editPersonalList(){EditText input=new EditText(this); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); input.setHint("https://.../get.php?... ou link M3U"); input.setText(getPreferences(MODE_PRIVATE).getString("personal_m3u","")); input.setSelectAllOnFocus(true); int padding=dp(20); LinearLayout box=new LinearLayout(this); box.setPadding(padding,dp(12),padding,0); box.addView(input,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54))); new AlertDialog.Builder(this).setTitle("Minha lista M3U").setMessage("Cole aqui o link da sua conta. Ele será salvo apenas nesta TV Box.").setView(box).setPositiveButton("Salvar e carregar",(dialog,which)->{ String value=input.getText().toString().trim(); if(!value.isEmpty()&&!value.startsWith("https://")&&!value.startsWith("http://")){status.setText("Insira um endereço M3U que comece com http:// ou https://");return;} getPreferences(MODE_PRIVATE).edit().putString("personal_m3u",value).apply(); selected=null; generation++; player.stop(); showSection("TV ao vivo"); loadChannels(); }).setNeutralButton("Remover lista",(dialog,which)->{getPreferences(MODE_PRIVATE).edit().remove("personal_m3u").apply(); selected=null; generation++; player.stop(); loadChannels();}).setNegativeButton("Cancelar",null).show(); }

 private void filter(String query){if(channelList==null)return; visible.clear(); visibleVod.clear(); List<String> labels=new ArrayList<>();
  // Only series filter by genre, because each film category is a separate feed. The hint is left
  // alone while loading or when nothing is loaded, so loading and error messages are not
  // overwritten.
  if(!section.equals("TV ao vivo")){String text=query.trim().toLowerCase(Locale.ROOT); String selectedGenre=section.equals("Séries")?activeCategories[categoryIndex]:"Todas"; for(VodRepository.Entry item:vodEntries)if(item.title.toLowerCase(Locale.ROOT).contains(text)&&matchesGenre(item.genre,selectedGenre))visibleVod.add(item); if(sectionHint!=null&&loadingVodKey==null&&!vodEntries.isEmpty()){sectionHint.setText(visibleVod.size()+" títulos"+((section.equals("Filmes")&&!currentFilmFeed().equals("lancamentos.xml"))?" · página "+filmPage:"")); status.setText(section+" · Escolha um título para ver os detalhes");} renderVodGrid(); return;}
  if(catalog!=null){String text=query.trim().toLowerCase(Locale.ROOT); String selectedCategory=activeCategories[categoryIndex];
  for(CatalogRepository.Channel channel:catalog.channels)if((selectedCategory.equals("Todos")||channel.category.equals(selectedCategory))&&channel.name.toLowerCase(Locale.ROOT).contains(text)){visible.add(channel);labels.add(channel.name+"   ·   "+channel.sources.size()+" sinais");}} if(section.equals("TV ao vivo")&&selected==null&&status!=null) status.setText(visible.isEmpty()?"Não há sinais nesta categoria no momento. Pressione Atualizar canais.":visible.size()+" canais em "+activeCategories[categoryIndex]+" · Escolha um para reproduzir");
  // Rows are rebuilt on each call and highlight the list's selected position. That is why the
  // selection listener calls notifyDataSetChanged.
  channelAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,labels){@NonNull @Override public View getView(int position,View convertView,@NonNull ViewGroup parent){FrameLayout row=new FrameLayout(MainActivity.this); boolean focused=position==channelList.getSelectedItemPosition(); row.setBackground(cardBackground(focused)); TextView text=label(getItem(position),17,focused?0xFFFFD46B:Color.WHITE); text.setMaxLines(2); text.setEllipsize(TextUtils.TruncateAt.END); text.setPadding(dp(18),dp(7),dp(8),dp(7)); row.addView(text,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(64))); return row;}}; channelList.setAdapter(channelAdapter);}

 /**
  * FILM_FEEDS is parallel to FILM_CATEGORIES, index for index. The index is clamped because
  * categoryIndex may belong to another section's array.
  */
 private String currentFilmFeed(){int index=categoryIndex; if(index<0||index>=FILM_FEEDS.length)index=0; return FILM_FEEDS[index];}
 /**
  * Accents are stripped with NFD plus mark removal and the text is upper-cased before the
  * substring test, e.g. "Comédia" becomes "COMEDIA". Science fiction and kids genres have their
  * own patterns because their labels would not match the normalized Portuguese name.
  */
 private boolean matchesGenre(String movieGenre,String filter){if(filter.equals("Todas"))return true; String genre=Normalizer.normalize(movieGenre,Normalizer.Form.NFD).replaceAll("\\p{M}+","").toUpperCase(Locale.ROOT); if(filter.equals("Ficção científica"))return genre.contains("SCI-FI")||genre.contains("FICCAO"); if(filter.equals("Infantil"))return genre.contains("KIDS")||genre.contains("INFANTIL"); String normal=Normalizer.normalize(filter,Normalizer.Form.NFD).replaceAll("\\p{M}+","").toUpperCase(Locale.ROOT); return genre.contains(normal);}
 private GradientDrawable cardBackground(boolean focused){GradientDrawable background=new GradientDrawable(); background.setColor(focused?0xFF254238:0xFF1A2938); background.setCornerRadius(dp(12)); background.setStroke(dp(focused?3:1),focused?0xFFFFD66C:0xFF304658); return background;}
 private void renderVodGrid(){vodAdapter=new BaseAdapter(){@Override public int getCount(){return visibleVod.size();}@Override public Object getItem(int position){return visibleVod.get(position);}@Override public long getItemId(int position){return position;}
  @NonNull @Override public View getView(int position,View convertView,@NonNull ViewGroup parent){VodRepository.Entry item=visibleVod.get(position); boolean focused=position==vodGrid.getSelectedItemPosition(); FrameLayout card=new FrameLayout(MainActivity.this); card.setBackground(cardBackground(focused)); card.setPadding(dp(5),dp(5),dp(5),dp(5)); LinearLayout column=new LinearLayout(MainActivity.this); column.setOrientation(LinearLayout.VERTICAL); ImageView poster=new ImageView(MainActivity.this); poster.setScaleType(ImageView.ScaleType.FIT_CENTER); column.addView(poster,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(164))); posters.load(poster,item.poster); TextView title=label(item.title,15,focused?0xFFFFD46B:Color.WHITE); title.setTypeface(Typeface.DEFAULT_BOLD); title.setGravity(Gravity.TOP); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(5),dp(6),dp(5),dp(2)); column.addView(title,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(50))); card.addView(column,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); if(focused)card.setElevation(dp(8)); card.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(230))); return card; }};
  // Selecting the first card gives D-pad navigation a starting point.
  vodGrid.setAdapter(vodAdapter); if(!visibleVod.isEmpty())vodGrid.setSelection(0);}
 /**
  * generation++ invalidates every pending timer and network worker from the previous channel.
  * Stall and reconnect counters start fresh per channel.
  */
 private void playChannel(CatalogRepository.Channel channel){selected=channel; welcomeArt.setVisibility(View.GONE); sourceIndex=0; reconnectsForSource=0; retriedSourceIndex=-1; generation++; readyOnce=false; bufferingSinceMs=0; recentStalls=0; lastStallAtMs=0; heading.setText(channel.name); player.stop(); if(!fullscreen)toggleFullscreen(); tryNextSource();}
 /**
  * The token and attempt counters are bumped before the null check, so even an early return
  * invalidates pending timers and workers. Running past the last source ends with a message and
  * leaves the player stopped.
  */
 private void tryNextSource(){ bufferingToken++; bufferingSinceMs=0; readyOnce=false; final int generation=this.generation; final int attempt=++sourceAttempt; if(selected==null||catalog==null)return; player.stop(); if(sourceIndex>=selected.sources.size()){spinner.setVisibility(View.GONE); status.setText("Este sinal está indisponível no momento. Tente outro canal."); return;}
  // retriedSourceIndex ties reconnectsForSource to one source, so the count restarts whenever a
  // different source is taken. A direct URL gets its own HTTP factory carrying the source's
  // headers and User-Agent. An ".m3u8" URL is forced to HLS. A synchronous failure falls through
  // to the next source by recursion.
  final CatalogRepository.Source source=selected.sources.get(sourceIndex); sourceIndex++; if(retriedSourceIndex!=sourceIndex-1){retriedSourceIndex=sourceIndex-1;reconnectsForSource=0;} if(source.directUrl!=null){spinner.setVisibility(View.VISIBLE);status.setText("Conectando · "+selected.category);try{MediaItem.Builder mediaItem=new MediaItem.Builder().setUri(source.directUrl);if(source.directUrl.toLowerCase(Locale.ROOT).contains(".m3u8")){mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8);mediaItem.setLiveConfiguration(liveConfiguration());}DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent(source.headers.getOrDefault("User-Agent","Mozilla/5.0 (Linux; Android 11; Android TV) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36")).setDefaultRequestProperties(source.headers).setConnectTimeoutMs(15000).setReadTimeoutMs(30000).setAllowCrossProtocolRedirects(true);player.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this,http)).createMediaSource(mediaItem.build()));player.prepare();player.play();}catch(Exception ignored){tryNextSource();}return;} final CatalogRepository.Server server=catalog.servers.get(source.server); if(server==null){tryNextSource();return;} spinner.setVisibility(View.VISIBLE); status.setText("Conectando · "+source.quality+" · servidor "+source.server);
  // This runs on a pool thread, so every check against generation and sourceAttempt drops the work
  // once the user has moved to another channel or attempt. Accounts are tried in order, and the
  // first that works is cached per server number for later sources on the same server. The result
  // is applied only if it is still the current attempt.
  network.execute(()->{ String account;synchronized(verifiedAccounts){account=verifiedAccounts.get(source.server);} if(account==null){for(String option:server.accounts){if(generation!=this.generation||attempt!=sourceAttempt)return; if(CatalogRepository.accountWorks(server,option)){account=option;break;}} if(account!=null)synchronized(verifiedAccounts){verifiedAccounts.put(source.server,account);}} String streamUrl=account==null?null:CatalogRepository.resolve(server,account,source.channelId); runOnUiThread(()->{ if(generation!=this.generation||attempt!=sourceAttempt||isFinishing())return; if(streamUrl==null){tryNextSource();return;} readyOnce=false; try{MediaItem mediaItem=new MediaItem.Builder().setUri(streamUrl).setMimeType(MimeTypes.APPLICATION_M3U8).setLiveConfiguration(liveConfiguration()).build();player.setMediaItem(mediaItem);player.prepare();player.play();}catch(Exception ignored){tryNextSource();}}); }); }

 /**
  * sourceIndex always points one past the source now playing, and 0 means nothing has been tried
  * yet. Stepping it back makes tryNextSource pick the same source again, up to two reconnects.
  * Example: source 0 fails three times, giving reconnect, reconnect, then source 1.
  */
 private void retryCurrentSourceOrNext(){if(selected==null||catalog==null||sourceIndex==0)return; if(reconnectsForSource<2){reconnectsForSource++;sourceIndex--;status.setText("Reconectando sinal…");}tryNextSource();}

 /**
  * switchToStableSource takes the first later source whose height is at or below the current one.
  * It returns false and leaves the watchdog in charge when there is none. The live configuration
  * holds 30 s behind the live edge and catches up at no more than 1.03x speed.
  */
 private MediaItem.LiveConfiguration liveConfiguration(){return new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(30_000).setMaxPlaybackSpeed(1.03f).build();} private boolean switchToStableSource(){if(selected==null||sourceIndex==0)return false;int currentHeight=qualityHeight(selected.sources.get(sourceIndex-1).quality);for(int candidate=sourceIndex;candidate<selected.sources.size();candidate++)if(qualityHeight(selected.sources.get(candidate).quality)<=currentHeight){sourceIndex=candidate;recentStalls=0;lastStallAtMs=0;reconnectsForSource=0;status.setText("Sinal instável · mudando para outra fonte…");tryNextSource();return true;}return false;}
 /**
  * Unrecognized labels count as 720. "SD" must match exactly.
  */
 private int qualityHeight(String label){String quality=label.toUpperCase(Locale.ROOT);if(quality.contains("4K")||quality.contains("UHD"))return 2160;if(quality.contains("FHD")||quality.contains("FULL HD"))return 1080;if(quality.equals("SD"))return 480;return 720;}
 /**
  * The playing source is at sourceIndex-1.
  */
 private String currentQuality(){int current=Math.max(0,sourceIndex-1);return selected==null||current>=selected.sources.size()?"Ao vivo":selected.sources.get(current).quality;}
 /**
  * Focus moves to the player or the list so the remote keeps working after the sidebar is hidden
  * or shown.
  */
 private void toggleFullscreen(){fullscreen=!fullscreen; topBar.setVisibility(fullscreen?View.GONE:View.VISIBLE); sidebar.setVisibility(fullscreen?View.GONE:View.VISIBLE); playerOverlay.setVisibility(fullscreen?View.GONE:View.VISIBLE); expandButton.setVisibility(fullscreen?View.GONE:View.VISIBLE); playerView.hideController(); LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)((View)playerView.getParent()).getLayoutParams(); params.weight=fullscreen?1:.70f; ((View)playerView.getParent()).setLayoutParams(params); if(!fullscreen)channelList.requestFocus(); else playerView.requestFocus();}

 /**
  * onDestroy bumps generation so workers and delayed callbacks see themselves as stale before the
  * pool is interrupted.
  */
 @Override public void onBackPressed(){if(fullscreen)toggleFullscreen();else super.onBackPressed();} @Override protected void onStop(){super.onStop(); if(player!=null)player.pause();} @Override protected void onDestroy(){ generation++; network.shutdownNow(); posters.shutdown(); if(player!=null)player.release(); super.onDestroy();}
 /**
  * In chooseCategory, films reload their feed from page 1. Focus is posted so it lands after the
  * dialog closes. dp rounds, e.g. 18 dp at density 1.5 is 27 px.
  */
 private TextView label(String text,int size,int color){TextView view=new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER_VERTICAL); return view;} private void updateCategoryButton(){if(categoryButton!=null)categoryButton.setText(activeCategories[categoryIndex]+"  ▾");} private void chooseCategory(){new AlertDialog.Builder(this).setTitle(section.equals("TV ao vivo")?"Escolher categoria de canais":"Escolher categoria").setSingleChoiceItems(activeCategories,categoryIndex,(dialog,index)->{categoryIndex=index;updateCategoryButton();dialog.dismiss();if(section.equals("Filmes")){filmPage=1;loadVod();}else filter(search==null?"":search.getText().toString());if(section.equals("TV ao vivo"))handler.post(()->{if(channelList!=null&&!visible.isEmpty())channelList.requestFocus();});}).setNegativeButton("Fechar",null).show();} private Button button(String text,Runnable action){Button button=new Button(this); button.setText(text); button.setAllCaps(false); button.setTextSize(16); button.setTextColor(Color.WHITE); button.setBackground(cardBackground(false)); button.setOnFocusChangeListener((view,focused)->{button.setBackground(cardBackground(focused));button.setTextColor(focused?0xFFFFD46B:Color.WHITE);button.setScaleX(focused?1.02f:1);button.setScaleY(focused?1.02f:1);}); button.setOnClickListener(view->action.run()); return button;} private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
