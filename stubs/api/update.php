<update>
<latestVersion>1.1</latestVersion>
<url>http://127.0.0.1:8080/apk-time.apk</url>
</update>
