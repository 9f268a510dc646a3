<items>
<item><name>Kodi</name><cat>Media</cat><vers>0000</vers></item>
<item><name>VLC Player</name><cat>Media</cat><vers>0000</vers></item>
<item><name>Plex</name><cat>Media</cat><vers>0000</vers></item>
<item><name>Firefox</name><cat>browsers</cat><vers></vers></item>
<item><name>Puffin TV Browser</name><cat>browsers</cat><vers></vers></item>
<item><name>Downloader</name><cat>Tools</cat><vers>0000</vers></item>
<item><name>Secret Player</name><cat>Private</cat><vers>1234</vers></item>
</items>
