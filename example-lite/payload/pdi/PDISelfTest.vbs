' Starts the self test of the Swift Token Client (com.ellaria.lite.installer.test.PDISelfTest)
' with the installation's JVM and the classes of its uninstaller.
Set shell = CreateObject("WScript.Shell")
pdiHome = shell.ExpandEnvironmentStrings("%PDI_HOME%")
shell.Run """" & pdiHome & "\..\_jvm\bin\javaw.exe"" -cp """ & pdiHome & "\..\_uninst\uninstall.jar"" com.ellaria.lite.installer.test.PDISelfTest", 0, False
