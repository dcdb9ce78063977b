<%-- The design fragment the main template includes on every page: the plain web UI has no
     design of its own, so it writes nothing. --%>
