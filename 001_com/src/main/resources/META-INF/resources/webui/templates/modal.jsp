<%-- The modal fragment the main template includes on every page: the plain web UI opens no
     modal dialogs, so it writes nothing. --%>
