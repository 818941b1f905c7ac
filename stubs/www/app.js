// Stand-in script of the app's web page
document.title = 'Stand-in page';
