@echo off
rem Removes the Swift Token Client without questions, with the answers of silent-uninstall.properties.
"%~dp0uninstall.exe" -silent "%~dp0silent-uninstall.properties"
