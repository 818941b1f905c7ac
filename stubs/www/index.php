<!DOCTYPE html>
<!-- Stand-in for the app's web page, whose PHP site is not in this repo; served as plain HTML -->
<html>
<head>
<meta charset="utf-8">
<title>Stand-in page</title>
<script src="app.js"></script>
</head>
<body>
<img src="logo.png">
<p>Data: <a href="data.json">data.json</a></p>
<p><a href="alipays://platformapi/startApp?appId=20000067">Pay</a></p>
</body>
</html>
